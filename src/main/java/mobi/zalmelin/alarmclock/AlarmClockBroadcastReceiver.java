/*
 * After the device finishes booting, loads the stored alarm records with a CursorLoader and
 * schedules each enabled alarm again through AlarmService. onReceive keeps the broadcast alive
 * with goAsync, registers this receiver as the loader's listener and starts the load.
 * onLoadComplete then reschedules the alarms, detaches and stops the loader and finishes the
 * broadcast. Any other action is ignored, and a null intent, context or action is logged and
 * dropped.
 */
package mobi.zalmelin.alarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;

import mobi.zalmelin.alarmclock.alarms.AlarmService;
import mobi.zalmelin.alarmclock.provider.AlarmRecord;
import mobi.zalmelin.common_module.utils.CommonConstants;
import mobi.zalmelin.common_module.utils.Slog;

public class AlarmClockBroadcastReceiver extends BroadcastReceiver implements Loader.OnLoadCompleteListener{
    private Context context;
    private CursorLoader cursorLoader;
    /**
     * Keeps the boot broadcast open until the alarms are scheduled, so the process is not ended
     * while the loader still runs.
     */
    private PendingResult pendingResult;
    @Override
    public void onLoadComplete(Loader loader, Object obj) {
        rescheduleAlarms(loader, (Cursor)obj);
    }

    private String getTag(){return "AlarmClockBroadcastReceiver";}

    @Override
    public void onReceive(Context context, Intent intent) {

        // Kept in a field because rescheduleAlarms needs it later, when the load completes after
        // onReceive has returned.
        this.context = context;
        if (intent == null || context == null || intent.getAction() == null){
            Slog.e(getTag(), "No available content");
            return;
        }

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
            Slog.i(getTag(), "Receive device reboot completed");
            // goAsync works only while onReceive is running, so the pending result is taken before
            // the load starts.
            this.pendingResult = goAsync();
            this.cursorLoader = AlarmRecord.createLoader(context);
            this.cursorLoader.registerListener(CommonConstants.LOADER_ID_BOOT,this);
            this.cursorLoader.startLoading();
        }
    }

    /**
     * c must be non-null. An empty cursor schedules nothing, but the loader is still stopped and
     * the broadcast finished.
     */
    public void rescheduleAlarms(Loader<Cursor> loader, Cursor c) {
        Slog.i(getTag(), "On load complete!");
        while(c.moveToNext()){
            AlarmRecord ar = new AlarmRecord(c);
            // Disabled alarms are skipped; each enabled one is scheduled with false as the third
            // argument.
            if (ar!= null && ar.enabled){
                AlarmService.scheduleAlarm(this.context,ar,false);
            }
        }

        // Once every row is handled the loader is detached and stopped so it delivers no further
        // results, and the boot broadcast is finished.
        if(this.cursorLoader!= null) {
            this.cursorLoader.unregisterListener(this);
            this.cursorLoader.cancelLoad();
            this.cursorLoader.stopLoading();
        }
        if (this.pendingResult != null) {
            this.pendingResult.finish();
        }
    }
}
