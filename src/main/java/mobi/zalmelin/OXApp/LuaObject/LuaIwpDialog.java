/*
 * Wraps a DialogModel for Lua scripts, passing the dismiss handler, the position and dismiss calls
 * straight to the model and exposing the model through getInternalObject.
 */
package mobi.zalmelin.OXApp.LuaObject;

import mobi.zalmelin.OXApp.DialogModel;
import mobi.zalmelin.lua_module.IwpLua.LuaDialog;

import org.keplerproject.luajava.LuaObject;

public class LuaIwpDialog implements LuaDialog {
    DialogModel dialog;
    public LuaIwpDialog(DialogModel dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void setOnDismissHandler(LuaObject callback) {
        this.dialog.setOnDismissHandler(callback);
    }

    @Override
    public void setPosition(float x, float y) {
        dialog.setPosition(x,y);
    }

    @Override
    public Object getInternalObject()
    {
        return dialog;
    }

    @Override
    public void dismiss() {
        this.dialog.dismiss();
    }

}
