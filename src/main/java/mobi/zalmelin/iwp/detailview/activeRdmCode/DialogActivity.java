/*
 * Runs one coupon redemption behind a progress spinner and shows the outcome in a
 * RedeemResultDialog. onCreate registers a callback with activeRedeemCodeService and a listener
 * with RedeemResultDialog, shows the spinner and starts the service. The callback then shows
 * either the received code or a message chosen by error kind. A non-null progressDialog marks a
 * result as still awaited. A need-login error sets waitingForLogin, so a sign-in request from the
 * dialog signs the user out and opens SignInActivity.
 */
package mobi.zalmelin.iwp.detailview.activeRdmCode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;

import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwp.detailview.RedeemResultDialog;
import mobi.zalmelin.iwp.googlelogin.SignInActivity;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;

public class DialogActivity extends Activity {
    /**
     * Sent to SignInActivity as the caller extra.
     */
    private static String TAG = "DialogActivity";

    private Activity activity;
    private ProgressDialog progressDialog;
    /**
     * Set only by an ERROR_NEED_LOGIN result. onRedeemError clears it before mapping the error, so
     * any other error kind leaves it false.
     */
    private boolean waitingForLogin = false;
    /**
     * Both callbacks copy activity to a local first. It becomes null once the progress dialog is
     * cancelled, and results after that are ignored, as are results once one has been shown.
     */
    private RedeemCallback redeemCallback = new RedeemCallback() {
        @Override
        public void onRedeemCodeReceived(String code) {
            // show a coupon redeemed dialog
            Activity host = activity;
            if (host != null && progressDialog != null) {
                Drawable gameIcon = host.getResources().getDrawable(R.drawable.god_icon);
                Intent gameLink = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://partner-game.example/game_code/"));
                RedeemResultDialog codeDialog = new RedeemResultDialog(host, gameIcon,
                        "恭喜你得到御界神紀的虛寶序號", code, gameLink, "立即下載御界神紀", "https://goo.gl/8rnAf2");

                hideProgress();
                codeDialog.show(host.getFragmentManager(), "redeem code");
            }
        }

        @Override
        public void onRedeemError(IwpBackendMgr.RedeemError redeemError) {
            Activity host = activity;
            if (host != null && progressDialog != null) {
                waitingForLogin = false;
                // The sold-out text is the starting value and every branch overwrites it. Kinds
                // not listed fall to the default, which gives the same text as
                // ERROR_COUPON_SOLD_OUT.
                String couponErrorMsg = host.getString(R.string.redeem_sold_out);
                switch (redeemError){
                    case ERROR_NETWORK:
                        couponErrorMsg = host.getString(R.string.error_coupon_network);
                        break;
                    case ERROR_NOT_APPLY:
                        couponErrorMsg = host.getString(R.string.redeem_first);
                        break;
                    case ERROR_NEED_LOGIN:
                        couponErrorMsg = host.getString(R.string.medals_fb_warning_notify);
                        waitingForLogin = true;
                        break;
                    case ERROR_NOT_SUPPORT_REDEEM:
                        couponErrorMsg = host.getString(R.string.redeem_wrong);
                        break;
                    case ERROR_WRONG_APP_VERSION:
                        couponErrorMsg = host.getString(R.string.iwp_upgrade_latest_version);
                        break;
                    case ERROR_COUPON_EXPIRED:
                        couponErrorMsg = host.getString(R.string.error_coupon_expired);
                        break;
                    case ERROR_COUPON_SOLD_OUT:
                    default:
                        couponErrorMsg = host.getString(R.string.redeem_sold_out);
                        break;
                }
                hideProgress();
                new RedeemResultDialog(host, couponErrorMsg).show(host.getFragmentManager(), "redeem code");
            }
        }
    };

    private void registerRedeemCallback() {
        activeRedeemCodeService.addCallback(redeemCallback);
    }

    private void unregisterRedeemCallback() {
        activeRedeemCodeService.removeCallback(redeemCallback);
    }

    private RedeemResultDialog.RedeemResultListener dialogListener = new RedeemResultDialog.RedeemResultListener() {
        @Override
        public void onDismissed() {
        }

        @Override
        public void onSignInRequested() {
            // Sign-in requests from a dialog shown for any other error are ignored. The user is
            // signed out of Firebase and cleared in the backend manager first, so sign-in starts
            // from a signed-out state.
            if (waitingForLogin) {
                FirebaseAuth.getInstance().signOut();
                IwpBackendMgr.getInstance().setCurrentUser(null);
                Intent intent = new Intent(activity, SignInActivity.class);
                intent.putExtra("caller", TAG);
                startActivity(intent);
            }
        }
    };

    private void startRedeemService() {
        Intent intent = new Intent();
        // Starting the service is what asks for a redeem result; onRestart does this again while a
        // result is still awaited.
        intent.setClass(activity, activeRedeemCodeService.class);
        activity.startService(intent);
    }

    private void showProgress() {
        // The dialog is built lazily. After hideProgress nulls it, a later call builds a new one.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.redeem_ing));
            // Cancelling, for example with Back, finishes the activity and nulls activity, which
            // makes both callbacks ignore later results.
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(activity != null) {
                        activity.finish();
                        activity = null;
                    }
                }
            });
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Nulling the field is what marks the redeem as answered, both for the callbacks and
            // for onRestart.
            progressDialog = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity is the value the callbacks and the cancel listener test; it becomes null only
        // on cancel.
        activity = this;
        //set RedeemResultDialog listener
        RedeemResultDialog.addListener(dialogListener);
        registerRedeemCallback();
        showProgress();
        startRedeemService();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Registers again on return. A redeem still waiting is asked for again, since its result may
     * have come while the activity was stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        RedeemResultDialog.addListener(dialogListener);
        registerRedeemCallback();
        // A non-null progressDialog means no result has been shown yet.
        if (progressDialog != null) {
            startRedeemService();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Registration happens in onCreate and again in onRestart. While stopped the activity gets no
     * redeem results or sign-in requests.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterRedeemCallback();
        RedeemResultDialog.removeListener(dialogListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
