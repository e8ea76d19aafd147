/*
 * A touchable 2D image that can also start and stop playing.
 */
package mobi.zalmelin.lua_module.IwpLua;

public interface Lua2DSprite extends Lua2DImage {
    void play();
    void stop();
}
