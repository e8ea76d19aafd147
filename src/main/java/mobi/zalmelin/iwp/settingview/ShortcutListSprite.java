/*
 * Draws a square textured icon in the scene. Inside the live wallpaper it reacts to finger-guide
 * events and opens the campaign history screen when the fade ends; in any other context it gets a
 * touch handler that drags it instead. Its position, scale and scale offsets are written to the
 * "WALLPAPER" preferences under SHORTCUT_LIST keys by playFadeOut, read back by restoreState and
 * compared with the stored values by hasChanged, and all three use the same defaults. If the image
 * asset fails to open, no drawable, callback or touch handler is set.
 */
package mobi.zalmelin.iwp.settingview;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.vallenor.scene.Node;
import com.gl.sprite.TexturedSprite;

import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

import resources.assets.stream.loader.AssetStreamLoader;

import mobi.zalmelin.OXApp.guide.FingerGuide;
import mobi.zalmelin.iwp.campaign_history.CampaignHistoryActivity;
import mobi.zalmelin.wallpaper.IWPApplication;
import mobi.zalmelin.wallpaper.LiveWallpaperService;

public class ShortcutListSprite extends FingerGuide {
    private final Context context;
    /**
     * Stays null when the asset cannot be opened, so hideFinger and the callbacks rely on the
     * image having loaded.
     */
    TexturedSprite sprite;
    private boolean movable = true;

    public ShortcutListSprite(Context context, GL10 gl, String id, boolean isLandscape) {
        super(isLandscape);
        this.context = context;
        InputStream inputStream = null;
        try {
            inputStream = AssetStreamLoader.open(context, "image/campaigns_history_list.png", true);
        } catch (Exception e) {
            // Without the image no sprite or touch handling is set up
        }
        if (inputStream != null) {
            // The quad spans -0.12 to 0.12 on both axes, a square 0.24 units wide centred on the
            // node's position.
            sprite = new TexturedSprite(gl, inputStream, -0.12f, 0.12f, 0.12f, -0.12f);
            setDrawable(sprite);
            // touchCallback is already assigned here, because field initializers run after super()
            // and before the rest of this constructor body.
            if (context instanceof LiveWallpaperService) {
                setCallback(touchCallback);
            } else {
                setTouchHandler(new Node.TouchHandler() {
                    float touchStartX;
                    float touchStartY;

                    @Override
                    public boolean onTouchDown(Node caller, float x, float y) {
                        touchStartX = x;
                        touchStartY = y;
                        if (context instanceof LiveWallpaperService) {
                            sprite.setColor(Color.parseColor("#DBF6C1"));
                        }
                        return true;
                    }

                    @Override
                    public void onTouchUp(float x, float y) {
                        if (context instanceof LiveWallpaperService) {
                            hideFinger();
                        }
                    }

                    @Override
                    public void onTouchOutside() {
                        sprite.resetColor();
                    }

                    // Moves the node by the finger's offset from the touch-down point and then
                    // calls clampPosition; with the node at x 0.5, a touch down at 0.1 and a move
                    // to 0.3 gives 0.7 before clamping.
                    @Override
                    public void onTouchMove(float x, float y) {
                        if (!(context instanceof LiveWallpaperService)
                                || !movable) {
                            translate2D(getX() + (x - touchStartX), getY()
                                    + (y - touchStartY));
                            clampPosition();
                        }
                    }
                });
            }
        }
    }

    public void hideFinger() {
        sprite.resetColor();
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    /**
     * apply() makes the six values visible in memory at once and writes them to disk in the
     * background, so a read straight after this sees them.
     */
    public void playFadeOut() {
        SharedPreferences sharedPreferences = IWPApplication.getInstance()
                .getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat("SHORTCUT_LIST_POSITION_X", getX());
        editor.putFloat("SHORTCUT_LIST_POSITION_Y", getY());
        editor.putFloat("SHORTCUT_LIST_SCALE_X", getScaleX());
        editor.putFloat("SHORTCUT_LIST_SCALE_Y", getScaleY());
        editor.putFloat("SHORTCUT_LIST_SCALE_XOFFSET", getScaleOffsetX());
        editor.putFloat("SHORTCUT_LIST_SCALE_YOFFSET", getScaleOffsetY());
        editor.apply();
    }

    public void restoreState() {
        SharedPreferences sharedPreferences = IWPApplication.getInstance()
                .getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);
        // With nothing stored the sprite goes to (0.7, 0.7) with scale 1 and zero offsets.
        translate2D(sharedPreferences.getFloat("SHORTCUT_LIST_POSITION_X", 0.7f),
                sharedPreferences.getFloat("SHORTCUT_LIST_POSITION_Y", 0.7f));
        setScaleAndOffset(sharedPreferences.getFloat("SHORTCUT_LIST_SCALE_X", 1f),
                sharedPreferences.getFloat("SHORTCUT_LIST_SCALE_Y", 1f),
                sharedPreferences.getFloat("SHORTCUT_LIST_SCALE_XOFFSET", 0f),
                sharedPreferences.getFloat("SHORTCUT_LIST_SCALE_YOFFSET", 0f));
    }

    /**
     * Returns true when any of the six values differs exactly from what is stored; the defaults
     * match restoreState, so a sprite never saved that still sits at those defaults reports no
     * change.
     */
    public boolean hasChanged() {
        SharedPreferences sharedPreferences = IWPApplication.getInstance()
                .getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);
        float posX = sharedPreferences.getFloat("SHORTCUT_LIST_POSITION_X", 0.7f);
        float posY = sharedPreferences.getFloat("SHORTCUT_LIST_POSITION_Y", 0.7f);
        float scaleX = sharedPreferences.getFloat("SHORTCUT_LIST_SCALE_X", 1f);
        float scaleY = sharedPreferences.getFloat("SHORTCUT_LIST_SCALE_Y", 1f);
        float scaleOffsetX = sharedPreferences.getFloat("SHORTCUT_LIST_SCALE_XOFFSET", 0f);
        float scaleOffsetY = sharedPreferences.getFloat("SHORTCUT_LIST_SCALE_YOFFSET", 0f);
        if (getX() != posX || getY() != posY
                || getScaleX() != scaleX || getScaleY() != scaleY
                || getScaleOffsetX() != scaleOffsetX
                || getScaleOffsetY() != scaleOffsetY) {
            return true;
        }
        return false;
    }

    /**
     * Used only when the context is the wallpaper service; onMove tints the icon and onReset
     * clears the tint.
     */
    FingerCallback touchCallback = new FingerCallback() {

        @Override
        public void onMove() {
            sprite.setColor(Color.parseColor("#DBF6C1"));
        }

        @Override
        public void onReset() {
            hideFinger();
        }

        @Override
        public void onFadeEnd() {
            // FLAG_ACTIVITY_NEW_TASK is needed because the context here is the wallpaper service,
            // not an activity.
            Intent launchIntent = new Intent(context, CampaignHistoryActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
    };
}
