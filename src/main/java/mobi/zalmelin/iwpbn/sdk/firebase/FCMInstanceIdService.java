package mobi.zalmelin.iwpbn.sdk.firebase;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import mobi.zalmelin.iwpbn.sdk.IwpSdk;
import mobi.zalmelin.iwpbn.sdk.model.LoginCallback;

public class FCMInstanceIdService extends FirebaseInstanceIdService {

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().d();
        Log.d("FCM", "Token:" + refreshedToken);
        // Only a logged-in, non-anonymous user gets the token set on the login info and uploaded.
        LoginCallback logininfo = IwpSdk.getInstance().getCurrentUser();
        if(null != logininfo) {
            if(!logininfo.isAnonymous()) {
                logininfo.fcmToken = refreshedToken;
                IwpSdk.getInstance().uploadFcmToken(logininfo,refreshedToken);
            }
        }
        // The token is saved locally in every case, even with no user or an anonymous one.
        IwpSdk.getInstance().saveFcmToken(refreshedToken);
    }
}
