/*
 * Handles incoming FCM data messages by reading their FCM_TYPE entry. NEW_CAMPAIGN passes IWP_ID
 * to the backend manager. TEST_CAMPAIGN and TEST_ASSET are acted on only when the backend manager
 * reports a test device. The first builds a Campaign from payload entries and shows it; the second
 * opens ASSET_URL in a viewing activity. A message with an empty data map, or an unknown type, is
 * only logged.
 */
package mobi.zalmelin.iwpbn.sdk.firebase;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import mobi.zalmelin.iwpbn.sdk.model.Campaign;

public class FCMService extends FirebaseMessagingService {
    /**
     * Handles a data message, dispatching on its FCM_TYPE entry.
     *
     * @param message FCM message received.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d("FCM", "onMessageReceived:" + message.getFrom());
        if (message.getData().size() > 0) {
            Map<String, String> data = message.getData();
            Log.d("FCM", "Message data payload: " + data);

            String fcmtype = data.get("FCM_TYPE");
            // Calling equals on the literal keeps a missing FCM_TYPE (null) from throwing; it
            // falls through every branch.
            if ("NEW_CAMPAIGN".equals(fcmtype)) {
                String iwpid = data.get("IWP_ID");
                Log.d("FCM", "here comes new campaign,iwpid: " + iwpid);
                // A missing IWP_ID reaches onNewCampaign as null.
                IwpBackendMgr.getInstance().onNewCampaign(iwpid);
            } else if ("TEST_CAMPAIGN".equals(fcmtype)) {
                if (IwpBackendMgr.getInstance().isTestDevice()) {
                    String iwpid = data.get("IWP_ID");
                    Log.d("FCM", "here comes test campaign,iwpid: " + iwpid);
                    // Each field is copied straight from its payload key, so any missing key
                    // leaves that field null.
                    Campaign c = new Campaign();
                    c.UID = data.get("UID");
                    c.title = data.get("title");
                    c.external_url = data.get("external_url");
                    c.webview_url = data.get("webview_url");
                    IwpBackendMgr.getInstance().showCampaign(c);
                }
            } else if ("TEST_ASSET".equals(fcmtype)) {
                if (IwpBackendMgr.getInstance().isTestDevice()) {
                    String asset_url = data.get("ASSET_URL");
                    if (asset_url != null) {
                        // Started from a service, so the activity needs its own task.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(asset_url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
            }
        }
    }
}
