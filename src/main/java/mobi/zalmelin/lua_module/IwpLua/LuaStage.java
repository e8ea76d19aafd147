/*
 * Stage that Lua scripts use to create actors, images and sprites, and to add them as children. It
 * also controls the background, vibration, delayed callbacks and event listeners.
 */
package mobi.zalmelin.lua_module.IwpLua;

import org.keplerproject.luajava.LuaObject;

public interface LuaStage {
    LuaActor newActor(String imageInfo, String animationInfo);
    Lua2DImage new2DImage(String imageUrl);
    Lua2DSprite new2DSprite(String imagePath, int x, int y, int rows, int cols, float timeScale, long tintcolor);
    void vibrate(int milliseconds);
    void setTouchSprite(Lua2DSprite istimulator);

    void addChild(LuaNode actor);

    /**
     * Pending handlers are keyed by this integer tag, and removeRunDelay cancels by the same tag.
     */
    void runDelay(int timesMTag, LuaObject handler, long mills);
    void removeRunDelay(int timesMTag);

    void changeBackground(String path);
    void restoreBackground();
    void showBackgroundTemp(String path, long millis);
    void setBackgroundTintColor(float r, float g, float b, float a);

    boolean isDefaultBackground();
    boolean isVisible();

    void addEventListener(String name, LuaObject callback);
}
