/*
 * Hosts the avatar editing screen, where a GL-rendered avatar scene responds to one- and
 * two-finger touches and the user can toggle a shortcut and pick and crop a custom background.
 * onCreate wires a controller into an AnimationClock that drives a ModelRenderer; the inner
 * renderer forwards GL callbacks to that scene, and onTouchEvent forwards touches with y shifted
 * by the window's top inset. Background choice goes picker (request 9973), then crop
 * (UCrop.REQUEST_CROP), through onActivityResult, keeping a backup so onDestroy can roll back
 * unless Finish set finishing. Shortcut visibility is read from the "WALLPAPER" preferences in
 * onCreate and written back only by Finish, which also saves controller state and notifies a
 * running live wallpaper.
 */
package mobi.zalmelin.iwp.settingview;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quanotra.engine.AnimationClock;
import com.quanotra.engine.ModelRenderer;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yalantis.ucrop.UCrop;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import core.app.screen.util.ScreenSizeUtil;
import mobi.zalmelin.OXApp.Live2DOXApplication;
import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwp.util.BitmapUtils;
import mobi.zalmelin.iwp.util.WallpaperServiceUtils;

public class SettingAvatarActivity extends Activity {

    /**
     * Runs on the GL thread that setRenderer starts, with each callback delegating to avatarScene.
     * onSurfaceCreated also pushes the current shortcutVisible to the controller, so the setting
     * is reapplied whenever the GL surface is recreated.
     */
    public class AvatarRenderer implements GLSurfaceView.Renderer {
        public void onDrawFrame(GL10 gl) {
            avatarScene.onDrawFrame(gl);
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            LogUtils.logDebug("SettingAvatarActivity", "onSurfaceChanged");
            SettingAvatarActivity.this.avatarScene.onSurfaceChanged(gl, width, height);
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            LogUtils.logDebug("SettingAvatarActivity", "onSurfaceCreated");
            SettingAvatarActivity.this.avatarScene.onSurfaceCreated(gl, config);
            avatarController.setShortcutVisible(SettingAvatarActivity.this.shortcutVisible);
        }
    }

    /**
     * Created in onCreate; onDestroy pauses it and drops the reference.
     */
    GLSurfaceView glView;

    AvatarRenderer renderer;

    /**
     * Director of avatarEngine; it also receives lifecycle calls, saveState, setShortcutVisible
     * and reloadBackground from this screen.
     */
    Live2DOXApplication avatarController;

    private ModelRenderer avatarScene;
    private AnimationClock avatarEngine;

    private SharedPreferences prefs;

    /**
     * Mirrors the checkbox; it reaches preferences only through the Finish button.
     */
    private boolean shortcutVisible = false;

    /**
     * Holds the picked image between the picker result and the crop result; cleared after every
     * crop result or crop error.
     */
    private Uri backgroundUri;
    /**
     * Set after the first successful crop; it stops later picks from overwriting the backup and
     * tells onDestroy to restore it.
     */
    private boolean backgroundChanged = false;
    /**
     * Set by Finish so onDestroy keeps the new background instead of restoring the backup.
     */
    private boolean finishing = false;

    /**
     * Zero means not yet measured; see updateTopOffset.
     */
    int topOffset = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtils.logDebug("SettingAvatarActivity", "onCreate");
        // The controller must exist before the clock is built, because setDirector hands it to the
        // clock and the scene is built on that clock.
        avatarController = new Live2DOXApplication(this, Live2DOXApplication.AppType.SETTINGS);


        DisplayMetrics dm = getResources().getDisplayMetrics();
        ScreenSizeUtil.init(this, dm.widthPixels, dm.heightPixels);
        avatarEngine = new AnimationClock();
        avatarEngine.setDirector(avatarController);
        avatarEngine.setPaused(false);
        avatarScene = new ModelRenderer(avatarEngine);

        // Same "WALLPAPER" preferences file and keys that SettingMainActivity reads.
        prefs = getSharedPreferences("WALLPAPER", MODE_PRIVATE);
        // Defaults to false when the key has never been written.
        this.shortcutVisible = prefs.getBoolean("SHORTCUT_VISIBLE", false);

        // With a null root the attach flag has no effect, so the layout is returned unattached and
        // later passed to setContentView.
        RelativeLayout avatarLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.setting_avatar, null, true);

        // createGLSurfaceView
        View glContainer = new GLSurfaceView(this);
        if (glContainer instanceof GLSurfaceView) {
            this.glView = ((GLSurfaceView) glContainer);
            this.renderer = new AvatarRenderer();
            // setRenderer starts the GL thread and may be called only once per view, which is why
            // it sits with the view's creation.
            this.glView.setRenderer(this.renderer);
        }
        avatarLayout.addView(glContainer);

        RelativeLayout controlsLayout = (RelativeLayout) avatarLayout.findViewById(R.id.layout_avatar);
        // The GL view was added last and would cover the controls; this moves the controls layout
        // back on top so it stays visible and clickable.
        controlsLayout.bringToFront();
        setContentView(avatarLayout);

        Toast.makeText(this.getApplicationContext(), R.string.avatar_double_touches_to_scale_and_transfer, Toast.LENGTH_SHORT).show();
        final CheckBox shortcutCheckBox = (CheckBox) findViewById(R.id.ckb_shortcut);
        shortcutCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingAvatarActivity.this.shortcutVisible = shortcutCheckBox.isChecked();
                if (SettingAvatarActivity.this.avatarController != null)
                    SettingAvatarActivity.this.avatarController.setShortcutVisible(SettingAvatarActivity.this.shortcutVisible);
            }
        });
        // Set after the listener is attached so that a stored true fires it and pushes true to the
        // controller; a stored false leaves the box unchanged and fires nothing.
        shortcutCheckBox.setChecked(this.shortcutVisible);

        Button settingsMoreButton = (Button) findViewById(R.id.button_more_setting);
        settingsMoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent avatarMoreSettings = new Intent(v.getContext(), SettingMoreActivity.class);
                SettingAvatarActivity.this.startActivity(avatarMoreSettings);
            }
        });

        Button bgPickerButton = (Button) findViewById(R.id.button_bg_picker);
        bgPickerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When storage access is not granted, checkStoragePermission shows the request and
                // this tap does not open the picker; the else branch saves controller state and
                // reapplies the checkbox value instead.
                if (SettingAvatarActivity.this.checkStoragePermission(1002)) {
                    Intent i = new Intent();
                    i.setAction("android.intent.action.PICK");
                    i.setType("image/*");
                    // 9973 is matched in onActivityResult to tell the picker result from the crop
                    // result.
                    SettingAvatarActivity.this.startActivityForResult(i, 9973);
                } else if (SettingAvatarActivity.this.avatarController != null) {
                    SettingAvatarActivity.this.avatarController.saveState();
                    SettingAvatarActivity.this.shortcutVisible = shortcutCheckBox.isChecked();
                    SettingAvatarActivity.this.avatarController.setShortcutVisible(SettingAvatarActivity.this.shortcutVisible);
                }
            }
        });

        Button finishButton = (Button) findViewById(R.id.button_finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Must be set before finish() so that onDestroy, which runs afterwards, skips the
                // rollback.
                finishing = true;

                if (WallpaperServiceUtils.isLiveWallpaperActive(getApplicationContext())) {
                    // The broadcast goes out only while the live wallpaper is running, so it can
                    // pick up a newly cropped background.
                    getApplicationContext().sendBroadcast(new Intent("android.wallpaper.change_background"));
                }

                if (SettingAvatarActivity.this.avatarController != null)
                    SettingAvatarActivity.this.avatarController.saveState();

                // apply() writes asynchronously; the in-memory preferences already hold the new
                // value when finish() runs.
                SettingAvatarActivity.this.prefs.edit().putBoolean("SHORTCUT_VISIBLE", SettingAvatarActivity.this.shortcutVisible).apply();
                finish();
            }
        });

        // Asks GLSurfaceView to keep the EGL context across onPause, so the scene's GL resources
        // need not be rebuilt on every resume.
        glView.setPreserveEGLContextOnPause(true);
    }


    @Override
    public void onResume() {
        LogUtils.logDebug("SettingAvatarActivity", "onResume");
        super.onResume();

        FirebaseAnalytics.getInstance(this).logEvent(SettingAvatarActivity.class.getSimpleName(), null);

        // Resumes the GL thread before the controller; onPause undoes them in reverse order.
        this.glView.onResume();
        this.avatarController.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        LogUtils.logDebug("SettingAvatarActivity", "onPause");
        this.avatarController.onPause();
        this.glView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LogUtils.logDebug("SettingAvatarActivity", "onDestroy");

        // temp_image_bak.jpg was saved just before the first crop. Leaving without Finish after a
        // successful crop copies it back over temp_image.jpg.
        if (backgroundChanged && !finishing) {
            BitmapUtils.copyImageToFile(this.getApplicationContext(), "temp_image_bak.jpg", "temp_image.jpg"); //从备份还原背景
            // The controller reloads after the restored file is copied back, so it does not keep
            // showing the rejected crop.
            this.avatarController.reloadBackground();
        }

        // The controller is destroyed before the scene is released; every reference is then nulled
        // so nothing further reaches them.
        this.avatarController.destroy();
        this.avatarEngine = null;
        if (this.avatarScene != null) {
            this.avatarScene.release();
        }
        this.avatarScene = null;
        this.renderer = null;
        if (this.glView != null) {
            this.glView.onPause();
        }
        this.glView = null;
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or crop ends here with no change; only a UCrop error is reported.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 9973) {
                // The URI of the chosen image; a pick with no URI is ignored.
                backgroundUri = data.getData();
                if (backgroundUri != null) {
                    // Backup is taken before the first crop overwrites temp_image.jpg, so onDestroy
                    // can restore the image the editor was opened with.
                    if (!backgroundChanged)
                        BitmapUtils.copyImageToFile(this.getApplicationContext(), "temp_image.jpg", "temp_image_bak.jpg"); //备份当前背景
                    BitmapUtils.startCrop(SettingAvatarActivity.this, backgroundUri); //继续，裁剪并保存
                }
            } else if (requestCode == UCrop.REQUEST_CROP) {
                // Success needs a cropped result path and a still-held URI; the stored
                // "BACKGROUND" value is the picked URI, not the cropped file's path.
                if (BitmapUtils.cropResultToPath(this.getApplicationContext(), data) != null && backgroundUri != null) {
                    Toast.makeText(this.getApplicationContext(), R.string.bg_path_change, Toast.LENGTH_LONG).show();
                    this.prefs.edit().putString("BACKGROUND", backgroundUri.toString()).apply();

                    this.backgroundChanged = true; //背景有更新

                } else {
                    Toast.makeText(this.getApplicationContext(), R.string.bg_path_fail, Toast.LENGTH_LONG).show();
                }
                // Cleared after both outcomes so a stale URI can never pair with a later crop
                // result.
                backgroundUri = null;
            }
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == UCrop.RESULT_ERROR) {
            Throwable cropError = UCrop.getError(data);
            Toast.makeText(this.getApplicationContext(), cropError.getMessage(), Toast.LENGTH_LONG).show();
            backgroundUri = null;
        }
    }

    /**
     * Returns true when storage read access is held. On API 23 and later without it, it requests
     * read and write access under the given code, for example 1002 from the picker button, and
     * returns false.
     */
    public boolean checkStoragePermission(int requestCode) {
        boolean permissionGranted = true;
        // Below API 23 this always returns true, because permissions were granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            permissionGranted = false;
            requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
        return permissionGranted;
    }

    /**
     * 通过与View区域对比来调整Touch事件在Y轴上的偏差
     */
    private void updateTopOffset() {
        // Measured lazily on the first touch, once layout has happened; with a status bar 63 px
        // tall rect.top is 63 and later touches skip the lookup, while a window with no top inset
        // measures again on each touch and gets 0.
        if (topOffset == 0) {
            Rect rect = new Rect();
            this.glView.getWindowVisibleDisplayFrame(rect);
            topOffset = rect.top;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stays false when the scene throws; the exception is printed and super.onTouchEvent is
        // not called.
        boolean result = false;
        this.updateTopOffset();

        try {
            // Only one- and two-pointer events reach the scene; three or more pointers are
            // ignored. The scene receives y minus topOffset, e.g. with topOffset 63 a raw y of 563
            // becomes 500. A second finger comes as a pointer down, with its index in the action.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    int downPointerCount = event.getPointerCount();
                    if (downPointerCount == 1) {
                        avatarScene.onTouchDown(event.getX(), event.getY() - topOffset);
                    } else if (downPointerCount == 2) {
                        //多点触控，不触发单指事件
                        avatarScene.onMultiTouchDown(event.getX(0), event.getY(0) - topOffset,
                                event.getX(1), event.getY(1) - topOffset);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    int movePointerCount = event.getPointerCount();
                    if (movePointerCount == 1) {
                        avatarScene.onTouchMove(event.getX(), event.getY() - topOffset);
                    } else if (movePointerCount == 2) {
                        //多点触控，不触发单指事件
                        avatarScene.onMultiTouchMove(event.getX(0), event.getY(0) - topOffset,
                                event.getX(1), event.getY(1) - topOffset);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Fires only when the last finger lifts; ACTION_POINTER_UP falls to default,
                    // so lifting one of two fingers sends the scene nothing.
                    avatarScene.onTouchUp(event.getX(), event.getY() - topOffset);
                    break;
                case MotionEvent.ACTION_CANCEL:
                default:
                    break;
            }
        } catch (Exception e) {

            e.printStackTrace();

            return result;
        }

        // The event reaches the Activity's own handling only after the scene has had it without an
        // exception.
        result = super.onTouchEvent(event);
        return result;
    }

}
