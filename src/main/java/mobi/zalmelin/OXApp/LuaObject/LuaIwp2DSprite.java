/*
 * Wraps a Sprite2D so Lua scripts can use it as a Lua2DSprite. Only setPosition reaches the
 * sprite; touch handlers, play and stop do nothing, and getInternalObject returns the wrapped
 * sprite.
 */
package mobi.zalmelin.OXApp.LuaObject;

import mobi.zalmelin.OXApp.sprite.Sprite2D;
import mobi.zalmelin.lua_module.IwpLua.Lua2DSprite;

public class LuaIwp2DSprite implements Lua2DSprite {
    Sprite2D sprite;
    public LuaIwp2DSprite(Sprite2D sprite)
    {
        this.sprite = sprite;
    }

    @Override
    public void addTouchHandler(Object obj) {

    }

    @Override
    public void play() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void setPosition(float x, float y) {
        sprite.setPosition(x,y);
    }

    @Override
    public Object getInternalObject() {
        return sprite;
    }
}
