/*
 * Scene node that hosts one Live2D model inside a child viewport node and turns input into model
 * reactions. Taps and moves on the viewport become tap and flick events. Screen touches from the
 * Director set a drag target, and each update advances the Dragger and passes its position to the
 * model along with the MotionTracker's head angles and shake events. The chosen model path, and
 * each model's position and scale, live in the "WALLPAPER" shared preferences, keyed by an id
 * derived from the path. loadSavedModel and restoreAvatarSettings read them and saveAvatarSettings
 * writes them. A reload is only requested from outside and is carried out inside update, with the
 * GL10 that update receives.
 */
package mobi.zalmelin.OXApp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.text.TextUtils;

import engine.core.drag.Dragger;
import engine.core.input.tracking.Live2DMath;
import engine.core.input.tracking.MotionTracker;
import engine.core.input.tracking.TouchTracker;

import com.vallenor.scene.Director;
import com.vallenor.scene.Node;
import com.vallenor.scene.RootNode;
import com.gl.sprite.GestureSprite;
import com.gl.sprite.Sprite;

import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

import mobi.zalmelin.common_module.utils.FileUtils;
import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.wallpaper.IWPApplication;

public class Live2DAvatar extends Node implements Director.TouchListener {

    private final String logTag = "Live2DAvatar";
    /**
     * Drawable of the viewport, not of this node; getDrawable is overridden to return it.
     */
    private GestureSprite live2DModel = new GestureSprite();
    private String modelPath;
    private Dragger dragger = new Dragger();
    private TouchTracker touchHelper = new TouchTracker();
    private Node viewport = null;
    Context context;
    private MotionTracker motionTracker;
    /**
     * True when the model is the built-in path rather than a saved one; it is passed as
     * loadModel's predefined flag.
     */
    private boolean usingDefault = false;
    /**
     * Set by requestReload and consumed once by the next update.
     */
    private boolean needsReload = false;

    public Live2DAvatar(Context context, MotionTracker motionTracker) {
        super("avatar");
        this.context = context;
        this.motionTracker = motionTracker;
        viewport = new Node();
        addChild(viewport);
        viewport.setDrawable(live2DModel);
        // This node draws nothing itself. The model is drawn by the viewport, so the viewport's
        // scale applies on top of this node's own position and scale.
        setDrawable((Sprite) null);

        // Forward taps and flicks on the viewport to the model
        viewport.setTouchHandler(new TouchHandler() {
            private float lastX = 0;
            private float lastY = 0;

            @Override
            public boolean onTouchDown(Node sender, float x, float y) {
                lastX = x;
                lastY = y;
                live2DModel.onTap(x, y);
                return true;
            }

            @Override
            public void onTouchUp(float x, float y) {
            }

            @Override
            public void onTouchOutside() {
            }

            @Override
            public void onTouchMove(float x, float y) {
                // lastX and lastY hold the touch-down point and are not changed on move. Every
                // move event farther than 0.02 from that point therefore sends another flick from
                // the same start.
                if (Live2DMath.distance(lastX, lastY, x, y) > 0.02f) {
                    live2DModel.onFlick(lastX, lastY);
                }
            }
        });
    }

    /**
     * Load or change Live2D model.
     *
     * @param gl            OpenGL context used to load the model.
     * @param modelFilePath The path of the model file.
     */
    public void loadModel(GL10 gl, String modelFilePath, boolean isPredefined) {
        // modelPath and usingDefault are assigned before the load, so they hold the new values
        // even if loading throws.
        try {
            modelPath = modelFilePath;
            usingDefault = isPredefined;
            live2DModel.loadModel(gl, modelPath, isPredefined);
        } catch (Exception e) {
            // The error is logged and rethrown for the caller. The reload in update, the
            // application's surface creation and the preview all catch it.
            LogUtils.logError(logTag, "Failed to load.");
            throw e;
        }
        // The scale is chosen only after a successful load: 1.4 on both axes for a path containing
        // that model file name, 1 for any other path or null.
        if (modelFilePath != null && modelFilePath.contains("EBI.model.json")) {
            viewport.setScale(1.4f, 1.4f);
        } else {
            viewport.setScale(1f, 1f);
        }
    }

    /**
     * When no "AVATAR" preference is stored, falls back to the bundled model path and marks it
     * predefined. Otherwise the stored path is loaded as a non-predefined model, and load errors
     * propagate to the caller.
     */
    public void loadSavedModel(GL10 gl) {
        SharedPreferences p = IWPApplication.getInstance().getSharedPreferences("WALLPAPER", Activity.MODE_PRIVATE);
        String avatarPath = p.getString("AVATAR", null);

        if (avatarPath == null) {
            usingDefault = true;
            modelPath = "graychan/graychan.model.json";
        } else {
            usingDefault = false;
            modelPath = avatarPath;
        }

        try {
            loadModel(gl, modelPath, usingDefault);
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void update(GL10 gl, long dt) {
        // The flag is cleared before reloading, so a failing load is not retried every frame; it
        // waits until requestReload is called again.
        if (needsReload) {
            needsReload = false;
            // The current model is released before the saved one is loaded, so a failed load
            // leaves it released.
            live2DModel.release();
            try {
                loadSavedModel(gl);
                restoreAvatarSettings();
            } catch (Exception e) {
                // On failure the rest of this frame's update is skipped, including super.update.
                // Later frames run normally because needsReload is already false.
                return;
            }
        }
        // Handle shake motion
        if (motionTracker.getShakeForce() > 1.5f) {
            LogUtils.logDebug(logTag, "shake event");
            live2DModel.onShake();
            motionTracker.resetShake();
        }

        // The dragger is advanced before its X and Y are read. Drag and angles are pushed to the
        // model before super.update runs for the children, including the viewport that draws it.
        dragger.update();
        live2DModel.setDrag(dragger.getX(), dragger.getY());
        live2DModel.setAngles(motionTracker.getAngleX(), motionTracker.getAngleY(), motionTracker.getAngleZ());

        super.update(gl, dt);
    }

    public void requestReload() {
        needsReload = true;
    }

    public void setMotionComplete(boolean complete) {
        // Maps the app's motion-complete setting onto the model's gestures switch.
        live2DModel.setGesturesEnabled(complete);
    }

    public void setSoundEffect(boolean enable) {
        live2DModel.setSoundEffect(enable);
    }

    public boolean hasTouchMotion() {
        // True if the model has a tap, touch or flick motion group or a tap motion; the
        // application stores this result as its sound support flag.
        return live2DModel.hasMotion("tap_")
                || live2DModel.hasMotion("touch_")
                || live2DModel.hasTapMotion()
                || live2DModel.hasMotion("flick_");
    }

    @Override
    public void onTouchDown(RootNode sender, int[] x, int[] y) {
        // Every screen touch counts as a tap anywhere, even outside the viewport. Only one- and
        // two-finger touches feed the tracker; with more fingers its previous point is reused.
        live2DModel.onTapEverywhere();
        if (x.length == 1) {
            touchHelper.touchDown(x[0], y[0]);
        } else if (x.length == 2) {
            touchHelper.touchDown(x[0], y[0], x[1], y[1]);
        }

        // Convert the touch point to the viewport's local coordinates
        float rawX = touchHelper.getX();
        // rawY ends up as the root height plus the tracker's Y. For example, height 1920 and Y 300
        // give 2220, which screenToLocal then maps into viewport space as the drag target.
        float rawY = -touchHelper.getY();
        rawY = sender.getHeight() - rawY;

        PointF pos = viewport.screenToLocal(rawX, rawY);
        dragger.setTarget(pos.x, pos.y);
    }

    @Override
    public void onTouchUp(RootNode sender, int[] x, int[] y) {
        // Releasing aims the drag back at the viewport origin rather than leaving it at the last
        // touch point.
        dragger.setTarget(0, 0);
    }

    @Override
    public void onTouchMove(RootNode sender, int[] x, int[] y) {
        // Moves go through the tracker's touchUp with the same finger-count rule as onTouchDown,
        // then use the same Y arithmetic to update the drag target.
        if (x.length == 1) {
            touchHelper.touchUp(x[0], y[0]);
        } else if (x.length == 2) {
            touchHelper.touchUp(x[0], y[0], x[1], y[1]);
        }

        float rawX = touchHelper.getX();
        float rawY = -touchHelper.getY();
        rawY = sender.getHeight() - rawY;
        PointF pos = viewport.screenToLocal(rawX, rawY);
        dragger.setTarget(pos.x, pos.y);
    }

    @Override
    public Sprite getDrawable() {
        return viewport.getDrawable();
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
    }

    /**
     * Writes the current position, scale and scale offset under keys suffixed with the avatar id,
     * so each model keeps its own placement; the default id is used when no path is saved. The
     * recent-avatars record is updated first with its own editor, and both editors apply
     * asynchronously.
     */
    public void saveAvatarSettings() {
        SharedPreferences p = IWPApplication.getInstance().getSharedPreferences("WALLPAPER", Activity.MODE_PRIVATE);
        String id;
        String avatarPath = p.getString("AVATAR", null);

        if (avatarPath != null) {
            id = FileUtils.getBaseName(FileUtils.getFileNameContaining(avatarPath, "model.json"));
        } else {
            id = "graychan";
        }

        SharedPreferences.Editor editor = p.edit();
        updateAvatarRecord(p, id);

        editor.putFloat("AVATAR_POSITION_X" + id, getX());
        editor.putFloat("AVATAR_POSITION_Y" + id, getY());
        editor.putFloat("AVATAR_SCALE_X" + id, getScaleX());
        editor.putFloat("AVATAR_SCALE_Y" + id, getScaleY());
        editor.putFloat("AVATAR_SCALE_XOFFSET" + id, getScaleOffsetX());
        editor.putFloat("AVATAR_SCALE_YOFFSET" + id, getScaleOffsetY());

        editor.apply();
    }

    /**
     * Reads the same keys that saveAvatarSettings writes. An avatar that was never saved gets
     * defaults of position 0, scale 1 and offset 0.
     */
    public void restoreAvatarSettings() {
        SharedPreferences p = IWPApplication.getInstance().getSharedPreferences("WALLPAPER", Activity.MODE_PRIVATE);
        String id;
        String avatarPath = p.getString("AVATAR", null);

        id = "graychan";
        if (avatarPath != null) {
            id = FileUtils.getBaseName(FileUtils.getFileNameContaining(avatarPath, "model.json"));
        }

        float x = p.getFloat("AVATAR_POSITION_X" + id, 0);
        float y = p.getFloat("AVATAR_POSITION_Y" + id, 0);

        translate2D(x, y);

        float scaleX = p.getFloat("AVATAR_SCALE_X" + id, 1);
        float scaleY = p.getFloat("AVATAR_SCALE_Y" + id, 1);
        float offsetX = p.getFloat("AVATAR_SCALE_XOFFSET" + id, 0);
        float offsetY = p.getFloat("AVATAR_SCALE_YOFFSET" + id, 0);

        setScaleAndOffset(scaleX, scaleY, offsetX, offsetY);
    }

    /**
     * Compares the current transform with the stored one using exact float equality and the same
     * defaults as restoreAvatarSettings. An unsaved avatar still at position 0, scale 1 and offset
     * 0 therefore reports no changes, while any difference, however small, returns true.
     */
    public boolean hasUnsavedChanges() {
        SharedPreferences p = IWPApplication.getInstance().getSharedPreferences("WALLPAPER", Activity.MODE_PRIVATE);
        String id;
        String avatarPath = p.getString("AVATAR", null);

        id = "graychan";
        if (avatarPath != null) {
            id = FileUtils.getBaseName(FileUtils.getFileNameContaining(avatarPath, "model.json"));
        }

        float x = p.getFloat("AVATAR_POSITION_X" + id, 0);
        float y = p.getFloat("AVATAR_POSITION_Y" + id, 0);
        float sx = p.getFloat("AVATAR_SCALE_X" + id, 1);
        float sy = p.getFloat("AVATAR_SCALE_Y" + id, 1);
        float xofs = p.getFloat("AVATAR_SCALE_XOFFSET" + id, 0);
        float yofs = p.getFloat("AVATAR_SCALE_YOFFSET" + id, 0);

        if (getX() == x
                && getY() == y
                && getScaleX() == sx
                && getScaleY() == sy
                && getScaleOffsetX() == xofs
                && getScaleOffsetY() == yofs) {
            return false;
        }

        return true;
    }

    // Keeps a list of recently chosen avatars, most recent first, and drops the
    // stored settings of the oldest one once more than 10 are recorded.
    private void updateAvatarRecord(SharedPreferences p, String avatarId) {
        boolean isOldAvatar = false;
        SharedPreferences.Editor editor = p.edit();
        String sRecords = p.getString("AVATAR_CHOOSED_RECORD", null);
        LinkedList<String> list = new LinkedList<String>();

        if (sRecords != null) {
            String ss[] = sRecords.split(",");
            for (String id : ss) {
                // A matching id moves to the front while the rest keep their order; for example,
                // stored "a,b,c" with id "b" becomes "b,a,c".
                if (TextUtils.equals(avatarId, id)) {
                    isOldAvatar = true;
                    list.addFirst(id);
                } else {
                    list.add(id);
                }
            }
        }

        // A new id goes in front. If that makes 11 entries, the last entry's six settings keys are
        // removed along with the entry itself.
        if (!isOldAvatar) {
            list.addFirst(avatarId);

            if (list.size() > 10) {
                String deleteId = list.getLast();
                editor.remove("AVATAR_POSITION_X" + deleteId);
                editor.remove("AVATAR_POSITION_Y" + deleteId);
                editor.remove("AVATAR_SCALE_X" + deleteId);
                editor.remove("AVATAR_SCALE_Y" + deleteId);
                editor.remove("AVATAR_SCALE_XOFFSET" + deleteId);
                editor.remove("AVATAR_SCALE_YOFFSET" + deleteId);
                list.removeLast();
            }
        }

        StringBuilder sb = new StringBuilder();
        for (String id : list) {
            // Ids are joined with commas, with no comma after an entry equal to the last one.
            if (!TextUtils.equals(id, list.getLast())) {
                sb.append(id).append(",");
            } else {
                sb.append(id);
            }
        }
        editor.putString("AVATAR_CHOOSED_RECORD", sb.toString());

        editor.apply();
    }

    /**
     * Only the two actions map to motion file names, and the chosen name is passed straight to the
     * model's playMotion.
     */
    public void playAction(AvatarAction action) {
        String motion = null;
        switch (action) {
            case ACTION_HAPPY:
                motion = "Happy01.mtn";
                break;
            case ACTION_ANGRY:
                motion = "No01.mtn";
                break;
        }
        live2DModel.playMotion(motion);
    }

    public static enum AvatarAction {
        ACTION_HAPPY, ACTION_ANGRY, ;
    }
}
