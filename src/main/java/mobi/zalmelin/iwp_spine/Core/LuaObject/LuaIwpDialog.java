/*
 * Thin adapter that lets Lua dismiss, move and attach a dismiss handler to a SpineDialog by
 * forwarding each call to it. The dialog itself is returned as the internal object.
 */
package mobi.zalmelin.iwp_spine.Core.LuaObject;

import mobi.zalmelin.iwp_spine.actor.SpineDialog;
import mobi.zalmelin.lua_module.IwpLua.LuaDialog;

import org.keplerproject.luajava.LuaObject;

public class LuaIwpDialog implements LuaDialog {

	SpineDialog dialog;
	
	public LuaIwpDialog(SpineDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void setOnDismissHandler(LuaObject luaHandler) {
		dialog.setOnDismissHandler(luaHandler);
	}


	@Override
	public void dismiss() {
		dialog.dismiss();		
	}

	@Override
	public void setPosition(float x, float y) {
		dialog.setPosition(x, y);
	}

	@Override
	public Object getInternalObject() {
		return dialog;
	}
}
