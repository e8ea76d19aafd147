/*
 * Registers itself on construction for a set of broadcast actions and passes each matching intent
 * to onIntent, which subclasses override. The sticky intent returned by registerReceiver is
 * delivered at once, and later broadcasts arrive through onReceive; both go through deliver, which
 * drops intents whose action is not registered and logs, rather than throws, any failure in
 * onIntent.
 */
package org.zalmelin.iwp_util.async;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;

import mobi.zalmelin.common_module.utils.LogUtils;

public class IntentReceiver extends BroadcastReceiver {
	public Context context;
	private String[] actions;
	private String name;
	private Handler handler;
	private long count;

	/**
	 * Throws IllegalArgumentException for a null context, null actions, or when every action is
	 * null or empty.
	 */
	public IntentReceiver(Context context, String[] actions, Handler handler) {
		register(context, actions, handler);
	}

	public void onIntent(Intent intent) {
	}

	public final String getName() {
		String name = this.name;
		if (name == null)
			name = "RxIntent";
		return name;
	}

	private void register(Context paramContext, String[] actions, Handler handler) {
		if (paramContext == null)
			throw new IllegalArgumentException("Context can't null");
		if (actions == null)
			throw new IllegalArgumentException("actions can't null");
		IntentFilter filter = new IntentFilter();
		// Empty entries are dropped: {"A", "", null, "B"} is stored as {"A", "B"}.
		String[] arrayOfString = new String[actions.length];
		int j = 0;
		for (String action : actions) {
			if (!TextUtils.isEmpty(action)) {
				filter.addAction(action);
				arrayOfString[j] = action;
				j += 1;
			}
		}
		if (j <= 0) {
			throw new IllegalArgumentException("action can't empty");
		}
		actions = new String[j];
		System.arraycopy(arrayOfString, 0, actions, 0, j);
		this.context = paramContext;
		this.actions = actions;
		this.handler = handler;
		this.name = null;
		// A null sticky intent has no action and is ignored; the null isSticky labels this
		// delivery init in the log.
		deliver(paramContext.registerReceiver(this, filter, null, handler), null);
	}

	private void deliver(Intent intent, Boolean isSticky) {
		Throwable throwable = null;
		boolean isValidAction = false;
		String action;
		if (this.actions != null) {
			if (intent != null)
				action = intent.getAction();
			else
				action = null;
			if (!TextUtils.isEmpty(action)) {
				int i = 0;
				while (i < this.actions.length) {
					if (TextUtils.equals(this.actions[i], action))
						break;
					i += 1;
				}
				if (i < this.actions.length)
					isValidAction = true;
			}
		}
		else {
			action = null;
		}
		if (isValidAction) {
			this.count += 1L;
			StringBuilder localStringBuilder = new StringBuilder();
			// The label only goes into the failure log: null gives "init", true "previous", false
			// nothing, so the third match arriving as a sticky replay logs "previous intent 3".
			if (isSticky != null) {
				if (isSticky)
					localStringBuilder.append("previous ");
			} else {
				localStringBuilder.append("init ");
			}
			localStringBuilder.append("intent ").append(this.count);
			try {
				onIntent(intent);
			} catch (Throwable localThrowable) {
				throwable = localThrowable;
			}
			if (throwable != null) {
				LogUtils.logError(getName(), "deliver " + localStringBuilder.toString() + " fail: " + action, throwable);
			}
		}
	}

	@Override
	public void onReceive(Context paramContext, Intent intent) {
		Boolean isSticky = isInitialStickyBroadcast();
		deliver(intent, isSticky);
	}
}
