/*
 * Adapts an AvatarModel to the LuaActor interface that Lua scripts call, and forwards most calls
 * straight to the model. The constructor registers the adapter on the model, so the model and its
 * adapter refer to each other. Walking, running to a target, Spine skins, animation handlers and
 * disabling built-in behavior have empty bodies, so those calls have no effect. Lua tables are
 * turned into Java values through LuaEngineHolder before they reach the model, and child nodes are
 * unwrapped to their internal objects.
 */
package mobi.zalmelin.OXApp.LuaObject;

import com.render.scene.Drawable;

import java.util.ArrayList;

import mobi.zalmelin.OXApp.AvatarModel;
import mobi.zalmelin.OXApp.sprite.Sprite2D;
import mobi.zalmelin.common_module.utils.Slog;
import mobi.zalmelin.lua_module.IwpLua.DialogStyle;
import mobi.zalmelin.lua_module.IwpLua.Lua2DSprite;
import mobi.zalmelin.lua_module.IwpLua.LuaActor;
import mobi.zalmelin.lua_module.IwpLua.LuaDialog;
import mobi.zalmelin.lua_module.IwpLua.LuaNode;
import mobi.zalmelin.lua_module.engine.LuaEngineHolder;

import org.keplerproject.luajava.LuaObject;

public class LuaIwpAvatar implements LuaActor {
    private static String TAG = "LuaIwpAvatar";
    private static String getTAG(){return TAG;}
    private AvatarModel mAvatar;
    /**
     * The avatar must be non-null, because it is used at once to register this adapter as its Lua
     * actor.
     */
    public LuaIwpAvatar(AvatarModel avatar)
    {
        mAvatar = avatar;
        mAvatar.setLuaActor(this);
    }

    @Override
    public void disableBuiltInBehavior()
    {

    }

    @Override
    public void setAnimationHandler(Object obj)
    {

    }

    @Override
    public void setIdleAnimations(Object obj)
    {
        mAvatar.setIdleAnimations(obj);
    }

    /**
     * Adds immediate = false and delegates to the three-argument form, which passes only the name
     * and loop flag to the model.
     */
    @Override
    public void playAnimation(String name, boolean loop) {
        playAnimation(name,loop, false);
    }

    @Override
    public void playAnimation(String name, boolean loop, boolean immediate) {
        mAvatar.playAnimation(name,loop);
    }

    /**
     * A bare name loops: playAnimation("idle") becomes playAnimation("idle", true, false).
     */
    @Override
    public void playAnimation(String name) {
        playAnimation(name,true, false);
    }

    @Override
    public void runToTarget(float x, float y) {

    }

    @Override
    public void runToTarget(float x, float y,String walk_anim,LuaObject callback) {

    }

    @Override
    public void startWalkAround(String direction) {

    }

    @Override
    public void stopWalkAround() {

    }

    @Override
    public void showDialog(String text, long duration, boolean ensure_delivered) {
        mAvatar.showDialog(text, duration, ensure_delivered);
    }

    @Override
    public void addTouchHandler(Object obj) {
        mAvatar.addTouchHandler(obj);
    }

    @Override
    public void changeTextures(LuaObject table) {
        // The Lua table is flattened into a list of strings before the model sees it.
        ArrayList<String> files = LuaEngineHolder.toStringList(table);
        mAvatar.changeTextures(files);
    }

    @Override
    public void setSpineSkin(String name) {

    }

    @Override
    public void enableLegacyLive2DTapBehavior() {
        mAvatar.enableLegacyTapBehavior();
    }

    @Override
    public LuaDialog showCustomizeDialog(String name, String id, long duration) {
        return mAvatar.showCustomizeDialog(name,id,duration);
    }

    @Override
    public LuaDialog showActorDialog(String text, long duration) {
        return mAvatar.showActorDialog(text,duration);
    }

    @Override
    public LuaDialog showActorDialog(String text, long duration,LuaObject params) {
        return mAvatar.showActorDialog(text, duration, params);
    }

    @Override
    public void setDefaultDialogStyle(LuaObject params) {
        // Only a Lua table is accepted; null or any non-table value is logged as an error, and the
        // model's default style is not touched.
        if(params != null && params.isTable())
        {
            DialogStyle ds;
            ds = null;
            // The style to fill starts as null, so the model receives whatever parseDialogStyle
            // builds from params.
            ds = LuaEngineHolder.parseDialogStyle(ds,params);
            mAvatar.setDefaultDialogStyle(ds);
        }else{
            Slog.e(getTAG(),"setDefaultDialogStyle with invalid style");
        }

    }

    @Override
    public void playSound(String path, LuaObject callback) {
        mAvatar.playSound(path,callback);
    }


    @Override
    public void setPosition(float x, float y) {
        mAvatar.setPosition(x,y);
    }

    @Override
    public Object getInternalObject() {
        return mAvatar;
    }

    @Override
    public void addChild(LuaNode object) {
        // Only nodes whose internal object is a Drawable are attached; any other node is ignored
        // without error. removeChild follows the same rule.
        Object obj = object.getInternalObject();
        if(obj instanceof Drawable)
            mAvatar.addChild((Drawable)obj);
    }

    @Override
    public void removeChild(LuaNode object) {
        Object obj = object.getInternalObject();
        if(obj instanceof Drawable)
            mAvatar.removeChild((Drawable) obj);
    }

    @Override
    public void setExpression(String expressionID) {
        mAvatar.setExpression(expressionID);
    }

    @Override
    public void setTouchSprite(Lua2DSprite sprite) {
        // The sprite's internal object is cast to Sprite2D, so the argument must wrap a Sprite2D,
        // as a LuaIwp2DSprite does; anything else throws ClassCastException.
        this.mAvatar.setTouchSprite((Sprite2D)sprite.getInternalObject());
    }

    @Override
    public void setLive2DParam(String document, float v) {
        this.mAvatar.setLive2DParam(document,v);
    }

    @Override
    public void playAnimationAtTrack(String document, boolean loop, int v) {
        this.mAvatar.playAnimationAtTrack(document,loop,v);
    }
}
