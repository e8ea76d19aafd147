/*
 * Director that runs the wallpaper scene: a live background, the Live2D avatar and two shortcut
 * sprites, all built in onSurfaceCreated from the "WALLPAPER" shared preferences. Lifecycle calls
 * keep them in step: onPause saves avatar settings and stops the motion tracker, and onResume
 * restarts the tracker and restores avatar and shortcut state that changed in the meantime.
 * Outside preview, campaign results arrive through onResult and are shown after a delay as a
 * speech bubble attached to the avatar. Broadcasts for popup windows and exit mode hide or show
 * the avatar and shortcuts. Exit mode is a flag in shared preferences, read and written through
 * the static helpers so any code with a Context can use it.
 */
package mobi.zalmelin.OXApp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;

import engine.core.input.tracking.MotionTracker;
import engine.core.input.tracking.TouchTracker;

import com.quanotra.background.LiveBackground;
import com.vallenor.scene.Director;

import javax.microedition.khronos.opengles.GL10;

import mobi.zalmelin.iwp.settingview.ShortcutListSprite;
import mobi.zalmelin.iwp.settingview.ShortcutSettingSprite;
import mobi.zalmelin.iwpbn.sdk.CampaignCallback;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import mobi.zalmelin.iwpbn.sdk.campaign.CampaignLauncher;
import mobi.zalmelin.iwpbn.sdk.model.Campaign;
import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.wallpaper.LiveWallpaperService;

public class Live2DOXApplication extends Director implements CampaignCallback {
	private final String logTag = "OXAPP";
	/**
	 * Decides which features run. Preview skips campaigns and broadcasts, and only the wallpaper
	 * type stores campaigns and starts backend pulling on resume.
	 */
	AppType appType;
	LiveBackground backgroundEffect;
	Live2DAvatar avatar = null;
	MotionTracker motionTracker;
	Context context;
	private TouchTracker touchTracker = new TouchTracker();
	boolean paused = false;
	/**
	 * Uptime in ms when the scene last became active; the campaign popup delay is measured from
	 * it.
	 */
	long lastActiveTime = 0;
	boolean popupShowing = false;
	private final long popupDelayMillis = 2500;
	/**
	 * Latest campaign waiting to be shown; cleared when a popup window opens or the avatar
	 * changes.
	 */
	private Campaign campaign = null;
	SpeechBubble bubble;
	private ShortcutListSprite historyShortcut;
	private ShortcutSettingSprite settingsShortcut;
	private BroadcastReceiver actionReceiver;

	public static enum AppType {
		WALLPAPER, PREVIEW, SETTINGS;
	}

	public Live2DOXApplication(Context context, AppType appType) {
		this.context = context;
		this.appType = appType;
		motionTracker = new MotionTracker(context);
		LogUtils.logDebug(logTag,
				"Live2DOXApplication new instance:" + this + " appType=" + appType);
	}

	@Override
	public void onSurfaceCreated(GL10 gl) {
		super.onSurfaceCreated(gl);
		// Preview surfaces register neither the campaign callback nor the receiver, so destroy
		// only unregisters when actionReceiver was set.
		if(appType != AppType.PREVIEW) {
			IwpBackendMgr.getInstance().addCampaignCallback(this);
			IwpBackendMgr.getInstance().startCampaignPulling(getIwpId());
			IntentFilter actionFilter = new IntentFilter("mobi.zalmelin.iwp.action.PopupWindowClose");
			actionFilter.addAction("mobi.zalmelin.iwp.action.PopupWindowShow");
			actionFilter.addAction("org.zalmelin.iwp.action.iwp_exit_mode_open");
			actionFilter.addAction("org.zalmelin.iwp.action.iwp_exit_mode_close");
			actionReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals("mobi.zalmelin.iwp.action.PopupWindowClose")) {
						onPopupWindowClose();
					} else if (intent.getAction().equals("mobi.zalmelin.iwp.action.PopupWindowShow")) {
						onPopupWindowShow();
					} else if (intent.getAction().equals("org.zalmelin.iwp.action.iwp_exit_mode_open")) {
						onExitModeOpen();
					} else if (intent.getAction().equals("org.zalmelin.iwp.action.iwp_exit_mode_close")) {
						onExitModeClose();
					}
				}
			};
			context.registerReceiver(actionReceiver, actionFilter);
		}

		LogUtils.logDebug(logTag, "onCreate " + this);
		backgroundEffect = new LiveBackground(gl, context, motionTracker);
		root.addChild(backgroundEffect);
		avatar = new Live2DAvatar(context, motionTracker);
		// A load failure is printed and ignored so the rest of the scene is still built; the
		// avatar is added even without a model.
		try {
			avatar.loadSavedModel(gl);
			avatar.restoreAvatarSettings();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Registered as a Director touch listener so screen touches reach the avatar's drag
		// handling, in addition to its being a child of root.
		addListener(avatar);
		root.addChild(avatar);
		// update setting
		SharedPreferences p = context.getSharedPreferences("WALLPAPER",
				Activity.MODE_PRIVATE);
		avatar.setSoundEffect(p.getBoolean("SOUND_EFFECT", false));
		avatar.setMotionComplete(p.getBoolean("MOTION_COMPLETE", true));

		// The last argument is true only for the wallpaper type.
		historyShortcut = new ShortcutListSprite(context, gl, null,
				appType == AppType.WALLPAPER);
		settingsShortcut = new ShortcutSettingSprite(context, gl, null,
				appType == AppType.WALLPAPER);
		historyShortcut.restoreState();
		settingsShortcut.restoreState();
		root.addChild(historyShortcut);
		root.addChild(settingsShortcut);

		// restore shortcut.
		final boolean shortCutVisible = p.getBoolean("SHORTCUT_VISIBLE", false);
		setShortcutVisible(shortCutVisible);

		// save sound support
		SharedPreferences.Editor editor = p.edit();
		// SUPPORT_SOUND records whether the avatar has touch motions, as reported by
		// hasSoundSupport.
		editor.putBoolean("SUPPORT_SOUND", hasSoundSupport());
		editor.apply();

	}

	@Override
	public void onResume() {
		super.onResume();
		lastActiveTime = SystemClock.uptimeMillis();
		// paused is set in onPause. A campaign received while it was set is shown only here.
		if (paused) {
			paused = false;
			// schedule bubble popup
			if (campaign != null && bubble == null) {
				scheduleCampaignPopup();
			}
		}

		motionTracker.start();

		if(appType == AppType.WALLPAPER) {
			IwpBackendMgr.getInstance().startPulling();
			IwpBackendMgr.getInstance().checkDailyUse();
		}

		// Stored avatar settings that differ from the current transform are reapplied.
		if (avatar != null && avatar.hasUnsavedChanges()) {
			avatar.restoreAvatarSettings();
		}

		if(historyShortcut != null) {
			if (historyShortcut.hasChanged()) {
				historyShortcut.restoreState();
			}
			historyShortcut.cancelAnimations();
		}
		if(settingsShortcut != null) {
			if (settingsShortcut.hasChanged()) {
				settingsShortcut.restoreState();
			}
			settingsShortcut.cancelAnimations();
		}

		// restore shortcut visibility unless exit mode is active
		SharedPreferences p = context.getSharedPreferences("WALLPAPER",
				Activity.MODE_PRIVATE);
		boolean isExitMode = isExitModeActive(context);
		if(!isExitMode) {
			boolean shortCutVisible = p.getBoolean("SHORTCUT_VISIBLE", false);
			setShortcutVisible(shortCutVisible);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// dismiss bubble
		releaseBubble();

		// Avatar settings are saved here, so the next onResume sees no unsaved changes unless
		// something changes in between.
		paused = true;
		motionTracker.stop();
		if (avatar != null) {
			avatar.saveAvatarSettings();
		}
		if(historyShortcut != null) {
			historyShortcut.cancelAnimations();
			historyShortcut.playFadeOut();
		}
		if(settingsShortcut != null) {
			settingsShortcut.cancelAnimations();
			settingsShortcut.playFadeOut();
		}

		// Campaign pulling is suspended on every pause, whatever the app type.
		IwpBackendMgr.getInstance().suspendCampaignPulling();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		motionTracker.update();
		super.onDrawFrame(gl);
	}

	/**
	 * Reloads the background, which SettingAvatarActivity needs after it has put the saved one back.
	 */
	public void reloadBackground() {
		onBackgroundChanged();
	}

	public void onBackgroundChanged() {
		LogUtils.logDebug(logTag, "onBackgroundChanged " + this);
		if (backgroundEffect != null) {
			backgroundEffect.reloadBackground();
		}
	}

	public void onBackgroundEffectChanged() {
		LogUtils.logDebug(logTag, "onBackgroundEffectChanged " + this);
		if (backgroundEffect != null) {
			backgroundEffect.reloadBounds();
		}
	}

	/**
	 * Disposes the bubble and detaches it from the avatar, whose child it is. A null bubble means
	 * none is shown.
	 */
	private void releaseBubble() {
		if (bubble != null) {
			bubble.dispose();
			avatar.removeChild(bubble);
			bubble = null;
		}
	}

	public void onAvatarChanged() {
		LogUtils.logDebug(logTag, "onAvatarChanged " + this);
		// Exit mode is closed first so the avatar is visible. The model reload happens only in the
		// avatar's next update, and any pending campaign and bubble are dropped before pulling
		// restarts.
		onExitModeClose();
		if (avatar != null) {
			avatar.requestReload();
		}
		releaseBubble();
		campaign = null;
		// call start pulling
		IwpBackendMgr.getInstance().startCampaignPulling(getIwpId());

		// save sound support
		SharedPreferences p = context.getSharedPreferences("WALLPAPER",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = p.edit();
		editor.putBoolean("SUPPORT_SOUND", hasSoundSupport());
		editor.apply();
	}

	public void setSoundEffect(boolean enable) {
		avatar.setSoundEffect(enable);
	}

	public void setSettingsEnabled(boolean enabled) {
		if(historyShortcut != null) {
			historyShortcut.setMovable(enabled);
		}
		if(settingsShortcut != null) {
			settingsShortcut.setMovable(enabled);
		}
	}

	public void setMotionComplete(boolean complete) {
		avatar.setMotionComplete(complete);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		super.onSurfaceChanged(gl, width, height);
		LogUtils.logDebug(logTag, "onSurfaceChanged " + this);
		boolean isExitMode = isExitModeActive(context);
		// Preview always clears the stored exit flag. Other types reapply the stored state on each
		// surface change, which also updates the background, avatar and shortcuts.
		if(appType == AppType.PREVIEW){
			setExitMode(context,false);
		} else {
			if (isExitMode) {
				onExitModeOpen();
			} else {
				onExitModeClose();
			}
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		LogUtils.logDebug(logTag, "onDestroy " + this);
		motionTracker.stop();
		removeListener(avatar);
		if (actionReceiver != null) {
			context.unregisterReceiver(actionReceiver);
			actionReceiver = null;
		}
	}

	/**
	 * Only a LiveWallpaperService switches its rendering: one frame is rendered after hiding the
	 * avatar, so the hidden state is drawn before continuous rendering stops.
	 */
	protected void onPopupWindowShow() {
		avatar.setVisible(false);
		releaseBubble();
		if (context instanceof LiveWallpaperService) {
			((LiveWallpaperService) context).setRenderModeContinuous(false);
			((LiveWallpaperService) context).renderOnce();
		}
		// Clearing the campaign means closing the popup window schedules nothing until a new
		// campaign arrives.
		campaign = null;
	}

	public void onPopupWindowClose() {
		// Does nothing before the avatar exists. The active time restarts here, so a waiting
		// campaign appears a full popupDelayMillis later.
		if (avatar != null) {
			avatar.setVisible(true);
			lastActiveTime = SystemClock.uptimeMillis();
			if (campaign != null && bubble == null) {
				scheduleCampaignPopup();
			}
			if (context instanceof LiveWallpaperService)
				((LiveWallpaperService) context).setRenderModeContinuous(true);
		}
	}

	protected void onExitModeOpen() {
		LogUtils.logDebug(logTag, "onIWPExitModeOpen ");
		if (backgroundEffect != null) {
			backgroundEffect.setExitMode(true);
			onBackgroundChanged();
		}
		if (avatar != null) {
			avatar.setVisible(false);
		}

		// The flag is stored so isExitModeActive sees it at the next onResume or surface change,
		// where the shortcuts then stay hidden.
		setExitMode(context, true);
		setShortcutVisible(false);
	}

	public void onExitModeClose() {
		LogUtils.logDebug(logTag, "onIWPExitModeClose");
		if (backgroundEffect != null) {
			backgroundEffect.setExitMode(false);
			onBackgroundChanged();
		}
		if (avatar != null) {
			avatar.setVisible(true);
		}

		setExitMode(context, false);
		SharedPreferences p = context.getSharedPreferences("WALLPAPER",
				Activity.MODE_PRIVATE);
		boolean shortCutVisible = p.getBoolean("SHORTCUT_VISIBLE", false);
		// Shortcut visibility returns to the stored SHORTCUT_VISIBLE value, hidden by default.
		setShortcutVisible(shortCutVisible);
	}

	public static boolean isExitModeActive(Context context) {
		SharedPreferences p = context.getSharedPreferences("WALLPAPER",
				Activity.MODE_PRIVATE);
		return p.getBoolean("IWP_EXIT_MODE", false);
	}

	public static void setExitMode(Context context, boolean active) {
		SharedPreferences p = context.getSharedPreferences("WALLPAPER",
				Activity.MODE_PRIVATE);
		p.edit().putBoolean("IWP_EXIT_MODE", active).apply();
	}

	// Shows the campaign bubble once the wallpaper has been active for popupDelayMillis.
	private void scheduleCampaignPopup() {
		if (campaign != null) {
			// The delay is what remains of popupDelayMillis since lastActiveTime. Active 1000 ms
			// ago gives 1500 ms; 3000 ms ago gives -500, which is clamped to 0.
			long delay = popupDelayMillis - (SystemClock.uptimeMillis() - lastActiveTime);
			if (delay < 0) {
				delay = 0;
			}
			// The campaign is checked again inside showCampaignPopup when the runnable runs.
			postDelayed(new Runnable() {

				@Override
				public void run() {
					showCampaignPopup();
				}

			}, delay);
		}
	}

	private void showCampaignPopup() {
		if (campaign != null) {
			// An existing bubble is replaced, not stacked.
			if (bubble != null) {
				bubble.dispose();
				avatar.removeChild(bubble);
				bubble = null;
			}
			popupShowing = true;
			bubble = new SpeechBubble(null, campaign.title);
			// The bubble is a child of the avatar, so it moves with it; the offset is in the
			// avatar's local units.
			bubble.translate2D(0.1f, -0.3f);
			avatar.addChild(bubble);
			bubble.setTapListener(new SpeechBubble.BubbleTapListener() {

				@Override
				public void onTap() {
					popupShowing = false;
					// The campaign field is read when the bubble is tapped, not when it was
					// created.
					CampaignLauncher.launch(context, campaign, getIwpId(),
							CampaignLauncher.CampaignType.LIVE2D_POPUP);
				}

			});
		}
	}

	@Override
	public void onResult(Campaign campaign) {
		LogUtils.logDebug(logTag, "onReceiveLastestUnreadCampaign");
		// Only wallpaper surfaces keep campaigns. While paused, the campaign is stored and
		// scheduled on the next onResume.
		if(appType == AppType.WALLPAPER) {
			this.campaign = campaign;
			if (!paused) {
				scheduleCampaignPopup();
			}
		}
	}

	private String getIwpId() {
		SharedPreferences p = context.getSharedPreferences("WALLPAPER",
				Activity.MODE_PRIVATE);
		String iwpId = p.getString("IWP_ID", "");
		return iwpId;
	}

	/**
	 * Saves the avatar transform and fades the shortcuts without the rest of onPause, such as
	 * stopping the tracker.
	 */
	public void saveState() {
		if (avatar != null) {
			avatar.saveAvatarSettings();
		}
		if (historyShortcut != null) {
			historyShortcut.playFadeOut();
		}
		if (settingsShortcut != null) {
			settingsShortcut.playFadeOut();
		}
	}

	public void setShortcutVisible(boolean visible) {
		if (historyShortcut != null) {
			historyShortcut.setVisible(visible);
		}
		if (settingsShortcut != null) {
			settingsShortcut.setVisible(visible);
		}
	}

	private boolean hasSoundSupport() {
		// False until the avatar is created in onSurfaceCreated.
		return avatar != null ? avatar.hasTouchMotion() : false;
	}
}
