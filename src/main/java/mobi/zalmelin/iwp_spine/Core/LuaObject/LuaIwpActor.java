/*
 * Adapts a SpineActor to the LuaActor interface that Lua scripts call. Most methods forward
 * directly to the actor. The Live2D, expression, touch-sprite, tailed-dialog and texture methods
 * do nothing. The constructor registers this wrapper on the actor, so the actor and its wrapper
 * refer to each other. Child management accepts only nodes backed by scene2d Actors. Animation
 * calls without an explicit queue flag choose their overload by the engine's realtime mode.
 */
package mobi.zalmelin.iwp_spine.Core.LuaObject;

import com.badlogic.gdx.scenes.scene2d.Actor;

import mobi.zalmelin.common_module.utils.Slog;
import mobi.zalmelin.iwp_spine.actor.SpineActor;
import mobi.zalmelin.lua_module.IwpLua.DialogStyle;
import mobi.zalmelin.lua_module.IwpLua.Lua2DSprite;
import mobi.zalmelin.lua_module.IwpLua.LuaActor;
import mobi.zalmelin.lua_module.IwpLua.LuaDialog;
import mobi.zalmelin.lua_module.IwpLua.LuaNode;
import mobi.zalmelin.lua_module.engine.LuaEngineHolder;
import mobi.zalmelin.lua_module.runtime.LuaSoundManager;

import org.keplerproject.luajava.LuaObject;

public class LuaIwpActor implements LuaActor {
	private static String TAG = "LuaIwpActor";
	private SpineActor mIwpActor;

	private static String getTAG() {
		return TAG;
	}

	public LuaIwpActor(SpineActor actor) {
		mIwpActor = actor;
		// Back-reference so the SpineActor can reach its Lua-facing wrapper.
		mIwpActor.setLuaActor(this);
	}

	@Override
	public void playAnimation(String aniName) {
		// In realtime mode the actor's own one-argument overload decides the loop and queue
		// behaviour. Otherwise the call is made explicit: no loop and no queue.
		if (LuaEngineHolder.isRealtimeMode()) {
			mIwpActor.playAnimation(aniName);
		} else {
			mIwpActor.playAnimation(aniName, false, false);
		}
	}

	@Override
	public void playAnimation(String aniName, boolean isLoop) {
		if (LuaEngineHolder.isRealtimeMode()) {
			// Same split as above, but the caller's loop flag is kept. Outside realtime mode,
			// queue is forced to false.
			mIwpActor.playAnimation(aniName, isLoop);
		} else {
			mIwpActor.playAnimation(aniName, isLoop, false);
		}
	}

	@Override
	public void playAnimation(String aniName, boolean isLoop, boolean isQueue) {
		mIwpActor.playAnimation(aniName, isLoop, isQueue);
	}

	@Override
	public void runToTarget(float x, float y) {
		// Passes null for both the name and the handler, so no Lua callback is attached to this
		// run.
		mIwpActor.runToTarget(x, y, null, null);
	}

	@Override
	public void runToTarget(float x, float y, String name, LuaObject handler) {
		mIwpActor.runToTarget(x, y, name, handler);
	}

	/**
	 * Does nothing, so scripts calling it get no dialog.
	 */
	@Override
	public void showDialog(String text, long duration, boolean withTail) {
	}

	@Override
	public void addTouchHandler(Object handler) {
		mIwpActor.addTouchHandler(handler);
	}

	@Override
	public LuaDialog showCustomizeDialog(String text, String title, long duration) {
		return mIwpActor.showCustomizeDialog(text, title, duration);
	}

	@Override
	public void playSound(String path, LuaObject callback) {
		// When sound is disabled, nothing plays and the callback is not called from here.
		if (LuaSoundManager.isEnabled()) {
			LuaSoundManager.getInstance(null).play(path, callback);
		}
	}

	@Override
	public void addChild(LuaNode node) {
		Object o = node.getInternalObject();
		// Nodes whose internal object is not a scene2d Actor are ignored without any error.
		if (o instanceof Actor) {
			mIwpActor.addActor((Actor) o);
		}
	}

	@Override
	public void setPosition(float x, float y) {
		mIwpActor.setPosition(x, y);
	}

	@Override
	public void disableBuiltInBehavior() {
		mIwpActor.disableBuiltInBehavior();
	}

	@Override
	public void removeChild(LuaNode node) {
		Object o = node.getInternalObject();
		if (o instanceof Actor) {
			mIwpActor.removeActor((Actor) o);
		}
	}

	@Override
	public void setAnimationHandler(Object luaObject) {
		mIwpActor.setAnimationHandler(luaObject);
	}

	@Override
	public Object getInternalObject() {
		return mIwpActor;
	}

	@Override
	public void changeTextures(LuaObject texturePack) {
		// Texture packs are ignored for Spine actors.
		return;
	}

	@Override
	public void setLive2DParam(String name, float value) {
	}

	@Override
	public void playAnimationAtTrack(String name, boolean isLoop, int track) {
		// The actor's method takes the track first, so the argument order is rearranged here.
		mIwpActor.playAnimationAtTrack(track, name, isLoop);
	}

	@Override
	public void setExpression(String name) {
	}

	@Override
	public void setIdleAnimations(Object nameString) {
		// The argument is cast to String. A non-string Lua value throws ClassCastException.
		mIwpActor.setIdleAnimations((String) nameString);
	}

	@Override
	public void setDefaultDialogStyle(LuaObject dialogStyle) {
		// A nil or non-table value only logs an error, and the current default style stays as it
		// was.
		if(dialogStyle != null && dialogStyle.isTable()) {
			DialogStyle style = LuaEngineHolder.parseDialogStyle(null, dialogStyle);
			mIwpActor.setDefaultDialogStyle(style);
		} else {
			Slog.e(TAG, "setDefaultDialogStyle with invalid style");
		}
	}

	@Override
	public LuaDialog showActorDialog(String text, long duration) {
		return mIwpActor.showActorDialog(text, duration);
	}

	@Override
	public LuaDialog showActorDialog(String text, long duration,
			LuaObject dialogStyle) {
		return mIwpActor.showActorDialog(text, duration, dialogStyle);
	}

	@Override
	public void setTouchSprite(Lua2DSprite sprite) {
	}

	@Override
	public void enableLegacyLive2DTapBehavior() {
	}

	@Override
	public void setSpineSkin(String name) {
		mIwpActor.setSpineSkin(name);		
	}

	@Override
	public void startWalkAround(String name) {
		mIwpActor.startWalkAround(name);
	}

	@Override
	public void stopWalkAround() {
		mIwpActor.stopWalkAround();
	}
}
