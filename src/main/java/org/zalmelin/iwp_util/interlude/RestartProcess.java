/*
 * Restarts the wallpaper's two helper processes by chaining two broadcasts. killVmProcesses kills
 * them and then sends RESTART_ITSELF. The handler for that action polls haveVMProcess on a
 * background thread before starting WallpaperProviderService. Only killVmProcesses uses the
 * instance field killCount; the polling and the process check are static. isLegacyAndroid takes no
 * part in this flow.
 */
package org.zalmelin.iwp_util.interlude;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import mobi.zalmelin.common_module.utils.Slog;

/**
 * On KILL_PROCESS, kills the wallpaper's :vm and :in processes and broadcasts RESTART_ITSELF.
 * On RESTART_ITSELF, waits until those processes are gone, then starts WallpaperProviderService.
 */
public class RestartProcess extends BroadcastReceiver {
    private static final String vmProcessName ="mobi.zalmelin.iwp:vm";
    private static final String inProcessName ="mobi.zalmelin.iwp:in";
    /**
     * Upper bound on one-second polls in waitAndStartService.
     */
    static final int maxRetries = 10;

    /**
     * Weights 1 and 2 give distinct sums: 1 means only :vm was killed, 2 only :in, and 3
     * (killTarget) both.
     */
    private final int vmWeight =1;
    private final int inWeight =2;
    private final int killTarget =3;

    /**
     * Starts at 0 and is never reset, so it counts every kill made through this receiver object.
     */
    private int killCount =0;

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        Slog.d("RestartProcess", "action:" + action);
        // An intent without an action is ignored.
        if (action==null) {
            return;
        }
        if (action.equals("mobi.zalmelin.wallpaper.KILL_PROCESS")) {
            //launch myself again.
            killVmProcesses(context);
        } else if(action.equals("mobi.zalmelin.wallpaper.RESTART_ITSELF")) {
            // The wait runs on a thread of its own; the broadcast stays open until it ends.
            final PendingResult pendingResult = goAsync();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    waitAndStartService(context);
                    pendingResult.finish();
                }
            }).start();
        }
    }

    /**
     * Polls once a second, up to 10 times, then starts the service whether or not the processes
     * are gone. That is up to ten seconds on the thread onReceive starts.
     */
    private static void waitAndStartService(Context context) {
        int tries = 0;
        // Tries are counted even when the sleep is interrupted. If the processes vanish after
        // three polls, the loop ends at tries == 3 and the service starts about three seconds
        // later.
        while (tries<maxRetries && haveVMProcess(context)) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            tries++;
        }
        Slog.i("RestartProcess", "[checkVMProcess]startService WallpaperProviderService");
        Intent VMServiceIntent = new Intent(context, WallpaperProviderService.class);
        context.startService(VMServiceIntent);
    }

    private static boolean haveVMProcess(Context context) {
        boolean result = false;
        StringBuilder sb = new StringBuilder("[haveVMProcess]");
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns true as soon as either process name is found, so one surviving process keeps the
        // waiting loop going.
        for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
            int pid = process.pid;
            String processName = process.processName;
            sb.append(" pid:"+pid+" processName:"+processName);
            if (processName.equals(vmProcessName)) {
                result = true;
                break;
            }
            if (processName.equals(inProcessName)) {
                result = true;
                break;
            }
        }
        sb.append(" result:"+result);
        Slog.d("RestartProcess", sb.toString());
        return result;
    }

    private void killVmProcesses(Context context) {
        StringBuilder sb = new StringBuilder("[killProcess]");
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
            int pid = process.pid;
            String processName = process.processName;
            sb.append(" pid:"+pid+" processName:"+processName);
            if (processName.equals(vmProcessName)) {
                android.os.Process.killProcess(pid);
                killCount+=vmWeight;
                sb.append(" kill:"+pid+" Process_count:"+killCount);
            }
            if (processName.equals(inProcessName)) {
                android.os.Process.killProcess(pid);
                killCount+=inWeight;
                sb.append(" kill:"+pid+" Process_count:"+killCount);
            }
            // Stops the scan once both processes are killed, e.g. :vm first (1) and then :in (1 +
            // 2 = 3). If only one is found, the scan runs over the whole list. Because the test is
            // for equality, a total that skips past 3 also lets the scan run on.
            if (killCount == killTarget) {
                break;
            }
        }
        Slog.i("RestartProcess", sb.toString());


        //launch myself again.
        Intent i = new Intent();
        // killProcess only sends the kill signal, so the processes may still be listed; the
        // RESTART_ITSELF handler waits for that before starting the service.
        i.setAction("mobi.zalmelin.wallpaper.RESTART_ITSELF");
        context.sendBroadcast(i);
    }

    public static boolean isLegacyAndroid() {
        boolean result =false;
        // Both branches leave result false, so this returns false on every SDK level.
        if (Build.VERSION.SDK_INT > 24) result=false;
        return result;
    }
}
