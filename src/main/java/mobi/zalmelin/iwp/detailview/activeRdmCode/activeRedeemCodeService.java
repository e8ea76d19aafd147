/*
 * Each start command sends one redeem request for a fixed campaign id. The answer goes to a static
 * callback list, and then that start is released with stopSelf(startId).
 */
package mobi.zalmelin.iwp.detailview.activeRdmCode;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;

import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;

/**
 * Asks the backend for a code of the partner game's campaign for the signed-in user, hands the
 * answer to every registered callback, and stops.
 */
public class activeRedeemCodeService extends Service {
    static final String CAMPAIGN_ID = "partner_game_code";

    private static final ArrayList<RedeemCallback> callbacks = new ArrayList<>();

    public static void addCallback(RedeemCallback callback) {
        callbacks.add(callback);
    }

    public static void removeCallback(RedeemCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // stopSelf with this start's id stops the service only if no later start has arrived, so
        // overlapping requests each still get their answer.
        IwpBackendMgr.getInstance().redeemCode(CAMPAIGN_ID, new IwpBackendMgr.RedeemListener() {
            @Override
            public void onCode(String code) {
                for (RedeemCallback callback : new ArrayList<>(callbacks)) {
                    callback.onRedeemCodeReceived(code);
                }
                stopSelf(startId);
            }

            @Override
            public void onError(IwpBackendMgr.RedeemError error) {
                for (RedeemCallback callback : new ArrayList<>(callbacks)) {
                    callback.onRedeemError(error);
                }
                stopSelf(startId);
            }
        });
        // START_NOT_STICKY: if the process is killed during a request, the service is not
        // restarted and that request is dropped.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
