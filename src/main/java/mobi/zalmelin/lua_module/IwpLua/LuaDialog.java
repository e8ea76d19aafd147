/*
 * A node shown as a dialog that can be dismissed, with a handler.
 */
package mobi.zalmelin.lua_module.IwpLua;

import org.keplerproject.luajava.LuaObject;

public interface LuaDialog extends LuaNode {
    void setOnDismissHandler(LuaObject onDismiss);
    void dismiss();
}
