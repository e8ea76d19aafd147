/*
 * A LuaNode that shows a 2D image and accepts touch handlers.
 */
package mobi.zalmelin.lua_module.IwpLua;

public interface Lua2DImage extends LuaNode {
    void addTouchHandler(Object obj);
}
