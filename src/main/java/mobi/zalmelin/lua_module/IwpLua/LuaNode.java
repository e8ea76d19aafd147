/*
 * Base of all stage nodes: exposes the wrapped object and sets position.
 */
package mobi.zalmelin.lua_module.IwpLua;

public interface LuaNode {
    Object getInternalObject();
    void setPosition(float x, float y);
}
