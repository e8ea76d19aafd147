/*
 * Shows a settings screen with a toolbar whose navigation arrow finishes the activity, and hosts a
 * preference fragment of checkbox options. Each option that stays wired writes its new boolean
 * into the "WALLPAPER" preferences file and then sends a broadcast with an action of its own, so
 * other components can react to it. The sound option is dropped unless "SUPPORT_SOUND" is true in
 * that file, and the motion option is removed from the category on every creation. Each resume of
 * the screen logs an analytics event.
 */
package mobi.zalmelin.iwp.settingview;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

import mobi.zalmelin.iwp.R;

public class SettingMoreActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set only when onCreate builds a fresh fragment; after a recreation it stays null, because
     * the fragment manager restores the existing fragment instead.
     */
    private SettingPreferenceFragment settingsFragment;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_more);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getResources().getString(R.string.BTN_MoreSetting));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Adding the fragment only on a first start keeps a second copy from being placed over the
        // one the framework restores from the saved state.
        if (savedInstanceState == null) {
            settingsFragment = new SettingPreferenceFragment();
            replaceFragment(R.id.settings_container, settingsFragment);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * Swaps whatever the container holds for the given fragment; commit() only schedules the
     * transaction, so the fragment is not attached yet when this returns.
     */
    public void replaceFragment(int fragmentContainerViewId, Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(fragmentContainerViewId, fragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The event name is this class's simple name and the event has no parameters, so every
        // resume of the screen counts as one identical event.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent(SettingMoreActivity.class.getSimpleName(), null);
    }

    /**
     * Builds its checkboxes from the XML resource, then links the ones that stay visible to the
     * shared "WALLPAPER" file rather than relying only on the checkboxes' own storage.
     */
    public static class SettingPreferenceFragment extends PreferenceFragment {

        private Context context;
        private com.quanotra.engine.AnimationClock animationClock;
        private SharedPreferences preferences;
        private CheckBoxPreference soundEffectPref;
        private CheckBoxPreference motionCompletePref;
        private CheckBoxPreference backgroundEffectPref;
        private CheckBoxPreference avatarAdjustLockPref;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must run before the findPreference calls below, which can only find keys that this
            // resource has already inflated.
            addPreferencesFromResource(R.xml.setting);
            context = getActivity();
            animationClock = new com.quanotra.engine.AnimationClock();
            // Same "WALLPAPER" file that the shortcut sprites read and write.
            preferences = context.getSharedPreferences("WALLPAPER", Context.MODE_PRIVATE);
            PreferenceCategory settingsCategory = (PreferenceCategory) findPreference("SETTINGS_CATEGORY");

            soundEffectPref = (CheckBoxPreference) findPreference("SOUND_EFFECT");
            avatarAdjustLockPref = (CheckBoxPreference) findPreference("AVATAR_ADJUST_LOCK");
            backgroundEffectPref = (CheckBoxPreference) findPreference("BACKGROUND_EFFECT");
            motionCompletePref = (CheckBoxPreference) findPreference("MOTION_COMPLETE");
            // Without sound support the sound effect option is removed
            if (!preferences.getBoolean("SUPPORT_SOUND", false)) {
                // The title becomes the sound label followed by the no-sound note in parentheses;
                // the preference is retitled and disabled before it is taken off the category.
                StringBuilder note = new StringBuilder(context.getResources().getString(R.string.OPT_Sound));
                note.append('(');
                note.append(context.getResources().getString(R.string.avatar_no_sound));
                note.append(')');
                soundEffectPref.setTitle(note.toString());
                soundEffectPref.setEnabled(false);
                settingsCategory.removePreference(soundEffectPref);
            } else {
                soundEffectPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The cast holds because a CheckBoxPreference passes its new state as a
                        // Boolean. The value is written before the broadcast, so a receiver in
                        // this process that reads the file sees it; returning true lets the
                        // checkbox accept and show the change.
                        preferences.edit().putBoolean("SOUND_EFFECT", (Boolean) newValue).apply();
                        context.sendBroadcast(new Intent("android.wallpaper.change_sound_effect"));
                        return true;
                    }
                });
            }
            avatarAdjustLockPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Same order as the sound option: store the value under the preference's own
                    // key, then broadcast the matching action.
                    preferences.edit().putBoolean("AVATAR_ADJUST_LOCK", (Boolean) newValue).apply();
                    context.sendBroadcast(new Intent("android.wallpaper.change_avatar_adjust_lock"));
                    return true;
                }
            });
            backgroundEffectPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preferences.edit().putBoolean("BACKGROUND_EFFECT", (Boolean) newValue).apply();
                    context.sendBroadcast(new Intent("android.wallpaper.change_background_effect"));
                    return true;
                }
            });
            motionCompletePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preferences.edit().putBoolean("MOTION_COMPLETE", (Boolean) newValue).apply();
                    context.sendBroadcast(new Intent("android.wallpaper.change_motion_action"));
                    return true;
                }
            });
            // Looks up the same "SETTINGS_CATEGORY" again; the motion option is removed after its
            // listener is attached, whatever the stored values, so it never appears on this
            // screen.
            PreferenceCategory avatarCategory = (PreferenceCategory) findPreference("SETTINGS_CATEGORY");
            avatarCategory.removePreference(motionCompletePref);
        }
    }
}
