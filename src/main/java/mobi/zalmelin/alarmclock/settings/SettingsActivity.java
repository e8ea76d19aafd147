package mobi.zalmelin.alarmclock.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import mobi.zalmelin.iwp.R;

/**
 * The alarm clock's settings, kept in the ALARM_PREF file that the alarm screens read.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("ALARM_PREF");
        addPreferencesFromResource(R.xml.alarmclock_settings);
    }
}
