/*
 * Actor on a stage, driven from Lua. It can play animations at tracks, show dialogs and walk or
 * run to points. It can play sounds, swap textures and skins, and hold child nodes. Callbacks and
 * option tables come in as LuaObject or plain Object values. Overloads of playAnimation,
 * runToTarget and showActorDialog add loop, mode or callback arguments.
 */
package mobi.zalmelin.lua_module.IwpLua;

import org.keplerproject.luajava.LuaObject;

public interface LuaActor extends LuaNode {
    void playAnimationAtTrack(String animationName, boolean loop, int settings);

    void disableBuiltInBehavior();
    void setIdleAnimations(Object animationNames);
    void enableLegacyLive2DTapBehavior();

    void addTouchHandler(Object func);
    void setAnimationHandler(Object func);
    void startWalkAround(String touchEffect);
    void stopWalkAround();
    void showDialog(String body, long style, boolean obsoleted);
    void setSpineSkin(String skinName);
    void playAnimation(String name);
    void playAnimation(String name, boolean loop);
    void playAnimation(String name, boolean loop, boolean pauseNow);
    void setLive2DParam(String paramName, float value);
    void setExpression(String targetExp);
    void runToTarget(float X, float Y);
    void runToTarget(float X, float Y, String mode, LuaObject styleOrCallback);
    void playSound(String path, LuaObject callback);
    void changeTextures(LuaObject texturePatchInfoTable);
    void setDefaultDialogStyle(LuaObject style);
    /**
     * Returns a LuaDialog, so the caller can dismiss it later or attach a dismiss handler.
     */
    LuaDialog showActorDialog(String dialog, long millsec);
    LuaDialog showActorDialog(String dialog, long millsec, LuaObject cb);
    LuaDialog showCustomizeDialog(String dialog, String styleName, long millSec);

    void setTouchSprite(Lua2DSprite istimulator);

    void addChild(LuaNode actor);
    void removeChild(LuaNode actor);
}
