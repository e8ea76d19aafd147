package mobi.zalmelin.iwpbn.sdk.firebase;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;
import mobi.zalmelin.iwpbn.sdk.model.UserProfile;

public class FCMInstanceIdService extends FirebaseInstanceIdService {

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("FCM", "Token:" + refreshedToken);
        // Only a logged-in, non-anonymous user gets the token set on the login info and uploaded.
        UserProfile logininfo = IwpBackendMgr.getInstance().getCurrentUser();
        if(null != logininfo) {
            if(!logininfo.isAnonymous()) {
                logininfo.fcmToken = refreshedToken;
                IwpBackendMgr.getInstance().uploadFcmToken(logininfo,refreshedToken);
            }
        }
        // The token is saved locally in every case, even with no user or an anonymous one.
        IwpBackendMgr.getInstance().saveFcmToken(refreshedToken);
    }
}
