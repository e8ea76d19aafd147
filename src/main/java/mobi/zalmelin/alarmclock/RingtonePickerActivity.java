package mobi.zalmelin.alarmclock;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;

/**
 * Picks an alarm sound with the system's ringtone picker, handing it the RingtoneManager extras
 * it was started with and returning its answer (EXTRA_RINGTONE_PICKED_URI, null for silent).
 */
public class RingtonePickerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER).putExtras(getIntent());
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }
}
