/*
 * Wraps a scene2d Image for Lua scripts. It forwards positioning, and it turns touches into
 * TouchEvent objects named "touchDown" or "touchUp" with touchPart "NA" that are passed to a Lua
 * function.
 */
package mobi.zalmelin.iwp_spine.Core.LuaObject;

import android.util.Log;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import mobi.zalmelin.lua_module.IwpLua.Lua2DImage;
import mobi.zalmelin.lua_module.IwpLua.TouchEvent;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;

public class LuaIwp2DImage implements Lua2DImage {
	public Image image;
	/**
	 * Holds the most recently added handler. Every listener added by addTouchHandler reads this
	 * field when it fires.
	 */
	private LuaObject luaHandler;

	public LuaIwp2DImage(Image image) {
		this.image = image;
	}

	@Override
	public void setPosition(float x, float y) {
		image.setPosition(x, y);
	}

	@Override
	public void addTouchHandler(Object handler) {
		// The handler must be a LuaObject, or the cast throws ClassCastException. Each call also
		// adds one more listener to the image.
		luaHandler = (LuaObject) handler;

		image.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y,
					int pointer, int button) {
				dispatchTouchEvent("touchDown");
				// Returning true makes scene2d deliver the matching touchUp.
				return true;
			}
			@Override
			public void touchUp(InputEvent event, float x, float y,
					int pointer, int button) {
				dispatchTouchEvent("touchUp");
				super.touchUp(event, x, y, pointer, button);
			}
		});
	}

	private void dispatchTouchEvent(String name) {
		TouchEvent e = new TouchEvent();
		e.name = name;
		e.touchPart = "NA";

		try {
			// The event table is the single argument. Lua errors are logged and do not reach
			// scene2d input handling.
			luaHandler.call(new Object[] { e });
		} catch (LuaException e1) {
			Log.d("lua", "luaexception e=",e1);
		}
	}

	@Override
	public Object getInternalObject() {
		return image;
	}

}
