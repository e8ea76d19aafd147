/*
 * Implements the Lua stage on top of a BackgroundView. Scripts can change the wallpaper
 * background, show another one for a while, create 2D sprites and add drawables to the shared
 * Scene. File names are resolved against the Lua script directory. A temporary background is
 * undone by a delayed task posted under a fixed id, and restoreBackground removes that task before
 * restoring, so an early restore does not leave a second one pending. newActor and new2DImage
 * return null.
 */
package mobi.zalmelin.OXApp.LuaObject;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.render.scene.Drawable;
import com.render.scene.Scene;

import java.io.File;

import mobi.zalmelin.OXApp.BackgroundView;
import mobi.zalmelin.OXApp.sprite.Sprite2D;
import mobi.zalmelin.lua_module.IwpLua.Lua2DImage;
import mobi.zalmelin.lua_module.IwpLua.Lua2DSprite;
import mobi.zalmelin.lua_module.IwpLua.LuaActor;
import mobi.zalmelin.lua_module.IwpLua.LuaNode;
import mobi.zalmelin.lua_module.engine.LuaEngineHolder;
import mobi.zalmelin.lua_module.stage.LuaStageBase;

public class LuaLive2dStage extends LuaStageBase {
    BackgroundView background;
    long showBackgroundTimeInSec = 0;
    /**
     * Fixed id that links the delayed restore task in showBackgroundTemp to its removal in
     * restoreBackground.
     */
    int RESTOREBACKGROUND_FUNCID = -999;
    public LuaLive2dStage(BackgroundView background, Context context) {
        super(context);
        this.background = background;
    }

    @Override
    public LuaActor newActor(String modleFileName,String motionName) {
        return null;
    }

    @Override
    public Lua2DImage new2DImage(String imagePath) {
        return null;
    }

    @Override
    public void changeBackground(String fileName)
    {
        File backgroundFile = new File(LuaEngineHolder.getScriptDir(),fileName);
        SharedPreferences prefs =
                context.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);
        boolean hasBackground = !TextUtils.isEmpty(prefs.getString("BACKGROUND", ""));
        String currentPath = prefs.getString("BACKGROUND_FROM_ZIP_PATH","");
        // The path is written to the "WALLPAPER" preferences only when it differs from the stored
        // one. The view reloads at once only when the "BACKGROUND" entry is empty; otherwise only
        // the stored path changes.
        if (!currentPath.equals(backgroundFile.getAbsolutePath())) {
            prefs.edit().putString("BACKGROUND_FROM_ZIP_PATH", backgroundFile.getAbsolutePath()).apply();
            if (!hasBackground) {
                background.loadBackground(null, null, false, true);
            }
        }
    }

    @Override
    public void showBackgroundTemp(String fileName, long v)
    {
        File backgroundFile = new File(LuaEngineHolder.getScriptDir(),fileName);
        // The file is shown at once, and restoreBackground is then scheduled to run after the
        // delay v.
        background.loadBackground(null, backgroundFile.getAbsolutePath(), false, true);
        showBackgroundTimeInSec = v;
        LuaEngineHolder.postDelayed(RESTOREBACKGROUND_FUNCID,new Runnable() {
            @Override
            public void run()
            {
                restoreBackground();
            }
        },v);
    }

    @Override
    public void restoreBackground()
    {
        // Removes the pending restore first, so calling this before the delay ends does not
        // restore a second time when the timer fires.
        LuaEngineHolder.removeCallbacks(RESTOREBACKGROUND_FUNCID);
        background.restoreBackground(true);
    }

    @Override
    public Lua2DSprite new2DSprite(String imageFileName, int rows, int cols, int initIdx, int seq, float fps, long duration){
        // The Sprite2D is wrapped so that getInternalObject on the result yields it, which is what
        // setTouchSprite casts back to.
        Sprite2D sp2 = new Sprite2D(imageFileName, rows, cols, initIdx, seq, fps,duration);
        Lua2DSprite sprite = new LuaIwp2DSprite(sp2);
        return sprite;
    }

    @Override
    public void addChild(LuaNode object) {
        Object obj = object.getInternalObject();
        // A non-Drawable node is ignored. Drawables go to the Scene singleton, not to this stage
        // object.
        if(obj instanceof Drawable)
        Scene.getInstance().addChild((Drawable)obj);
    }

    @Override
    public void setTouchSprite(Lua2DSprite sprite) {
        // The cast requires a sprite that wraps a Sprite2D; any other Lua2DSprite throws
        // ClassCastException.
        this.background.setTouchSprite((Sprite2D)sprite.getInternalObject());
    }
}
