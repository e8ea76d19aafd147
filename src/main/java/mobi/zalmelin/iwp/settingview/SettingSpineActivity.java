/*
 * Shows the Spine wallpaper in settings mode as a libGDX GL view under a control overlay, and lets
 * the user pick a new background image. Picking first passes a permission check and then opens
 * BackgroundSelectActivity. Its result sets hasNewBackground, backgroundPath and
 * restrictBackground, and the restriction is applied to the preview at once. The finish button
 * copies the picked file into the background directory, stores the copy's path under "BACKGROUND"
 * in the "WALLPAPER" preferences, broadcasts the change and closes. Lifecycle callbacks switch the
 * shared Lua engine on and off, and onPause puts back the default restriction unless the user
 * pressed finish.
 */
package mobi.zalmelin.iwp.settingview;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.badlogic.gdx.backends.android.AndroidApplication;

import mobi.zalmelin.common_module.utils.PermissionChecker;
import mobi.zalmelin.common_module.utils.Slog;
import mobi.zalmelin.iwp.BackgroundSelectActivity;
import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwp.utils.BackgroundCopier;
import mobi.zalmelin.iwp.utils.FileAccessChecker;
import mobi.zalmelin.iwp_spine.Spine2dLW;
import mobi.zalmelin.iwp_spine.SpineResources;
import mobi.zalmelin.lua_module.engine.LuaEngineHolder;

public class SettingSpineActivity extends AndroidApplication {

    /**
     * Points at this activity so the anonymous click listeners can pass it to PermissionChecker.
     */
    private Activity activity;

    /**
     * Path returned by the picker. It may be null, and the finish button then closes without
     * copying.
     */
    private String backgroundPath;
    private boolean hasNewBackground = false;
    /**
     * Set by the finish button before it closes or copies. Once true, onPause stops resetting the
     * preview restriction.
     */
    private boolean finished = false;

    private SharedPreferences preferences;
    private Spine2dLW.WallpaperConfig wallpaperConfig;
    /**
     * Default restriction captured in onCreate. It is put back whenever the activity pauses
     * without the finish button having been pressed.
     */
    private boolean restrictOnPause;
    private boolean restrictBackground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        preferences = getSharedPreferences("WALLPAPER", Activity.MODE_PRIVATE);
        // Copies the current background into BACKGROUND_WILL_CHANGE_PATH before any pick is made.
        // A missing or empty value leaves that key as it was.
        String storedBackground = preferences.getString("BACKGROUND", null);
        if (!TextUtils.isEmpty(storedBackground)) {
            preferences.edit().putString("BACKGROUND_WILL_CHANGE_PATH", storedBackground).apply();
        }

        wallpaperConfig = new Spine2dLW.WallpaperConfig(this.getApplicationContext(), false,
                Spine2dLW.WallpaperConfig.Mode.SETTINGS);
        restrictOnPause = Spine2dLW.WallpaperConfig.getDefaultRestrictOnPause();
        GLSurfaceView gl = (GLSurfaceView) this.initializeForView(wallpaperConfig);
        // The overlay is inflated first and the GL view is appended to it. The controls layout is
        // then brought to the front, because otherwise the later-added GL surface would sit above
        // the buttons.
        RelativeLayout rootLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.setting_avatar, null, true);
        rootLayout.addView(gl);
        RelativeLayout controlsLayout = (RelativeLayout) rootLayout.findViewById(R.id.layout_avatar);
        controlsLayout.bringToFront();
        setContentView(rootLayout);

        ((LinearLayout) findViewById(R.id.layout_avatar_buttons)).setVisibility(View.INVISIBLE);
        Button settingsMoreButton = (Button) findViewById(R.id.button_more_setting);
        settingsMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), SettingMoreActivity.class);
                intent.putExtra("IWP_TYPE", "spine");
                SettingSpineActivity.this.startActivity(intent);
            }
        });

        Button bgPickerButton = (Button) findViewById(R.id.button_bg_picker);
        bgPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With request id 1002, a failed check launches nothing here. When that permission
                // is granted, onRequestPermissionsResult opens the same picker with request code
                // 1.
                if (PermissionChecker.checkPermission(activity, 1002)) {
                    Intent intent = new Intent(SettingSpineActivity.this, BackgroundSelectActivity.class);
                    SettingSpineActivity.this.startActivityForResult(intent, 1);
                }
            }
        });

        Button finishButton = (Button) findViewById(R.id.button_finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finished = true;
                // Closes without copying when there is no accepted pick, the path is empty, or
                // file access is missing.
                if (!hasNewBackground || TextUtils.isEmpty(backgroundPath) ||
                        !FileAccessChecker.hasFileAccess(getApplicationContext())) {
                    finish();
                    return;
                }

                BackgroundCopier.copyToBackgroundDir(getApplicationContext(), backgroundPath, "background_image.jpg", false, new BackgroundCopier.CopyCallback() {
                    @Override
                    public void onSuccess(String targetPath) {
                        Slog.w("SettingSpineActivity", " targetPath = " + targetPath);
                        // An empty target path skips the preference update, but the broadcast and
                        // finish still run.
                        if (!TextUtils.isEmpty(targetPath)) {
                            preferences.edit().putString("BACKGROUND", targetPath).apply();
                        }
                        // The receiver gets the restriction flag chosen in the picker along with
                        // the change notice.
                        getApplicationContext().sendBroadcast(new Intent("android.wallpaper.change_background")
                                .putExtra("background_spine_restrict_bk", restrictBackground));
                        Toast.makeText(getApplicationContext(), R.string.bg_path_change, Toast.LENGTH_LONG).show();
                        finish();
                    }

                    @Override
                    public void onError(Exception e) {
                        // On a copy failure the activity stays open and only a toast and a log
                        // entry result.
                        Toast.makeText(getApplicationContext(), R.string.msg_copy_bg_data_failed, Toast.LENGTH_SHORT).show();
                        Slog.w("SettingSpineActivity", "Copy data failed, can not change background, e = " + e);
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        LuaEngineHolder.setLuaEngine(LuaEngineHolder.getLuaEngine());
        // Keeps the engine active only while this screen is visible. onStop turns it off again.
        if (LuaEngineHolder.getLuaEngine() != null) {
            LuaEngineHolder.getLuaEngine().setActive(true);
        }

        // Launching the picker pauses this activity, and that pause reset the restriction to the
        // default. For example, a pick returning true sets true in onActivityResult, and this line
        // applies it again after any later pause.
        if (hasNewBackground) {
            wallpaperConfig.setRestrictBackground(restrictBackground);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving by back or home returns the preview to the default restriction. After finish is
        // pressed, the picked value is left in place.
        if (!finished) {
            wallpaperConfig.setRestrictBackground(restrictOnPause);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (LuaEngineHolder.getLuaEngine() != null) {
            LuaEngineHolder.getLuaEngine().setActive(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, the background picker, is handled. Other codes are ignored.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    hasNewBackground = true;
                    backgroundPath = data.getStringExtra("background_will_change_path");
                    restrictBackground = data.getBooleanExtra("background_spine_restrict_bk", false);
                    wallpaperConfig.setRestrictBackground(restrictBackground);
                } else {
                    // A cancelled pick clears the flag, so onResume stops reapplying
                    // restrictBackground and the finish button skips the copy. The earlier path is
                    // kept in the field.
                    hasNewBackground = false;
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Slog.d("SettingSpineActivity", "onDestroy");
        // Frees the shared Spine resources when this settings screen is destroyed.
        SpineResources.dispose();
    }

    @Override
    public void onRequestPermissionsResult(int id, String[] perms, int[] grantResults) {
        super.onRequestPermissionsResult(id, perms, grantResults);
        // Only the first grant result is checked. A denial, or a request id other than 1002, does
        // nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (id) {
                case 1002:
                    Intent intent = new Intent(this, BackgroundSelectActivity.class);
                    startActivityForResult(intent, 1);
                    break;
            }
        }
    }
}
