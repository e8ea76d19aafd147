/*
 * Runs sign-in for the app, either through a Google account or anonymously through Firebase.
 * onCreate builds the Google sign-in client and shows a dialog whose buttons call
 * startGoogleSignIn or signInAnonymously. On the Google path the result comes back in
 * onActivityResult under request code 9001. Two things then start at once: a background task
 * trades the server auth code for tokens and fetches the People API profile, and
 * firebaseAuthWithGoogle signs in to Firebase with the ID token. A successful Firebase sign-in
 * opens MedalsActivity when the caller extra equals MedalsFragment.TAG, otherwise LandingActivity,
 * and then finishes this activity.
 */
package mobi.zalmelin.iwp.googlelogin;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.services.people.v1.PeopleService;
import com.google.api.services.people.v1.model.Person;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import java.io.IOException;

import mobi.zalmelin.common_module.utils.AppConfig;
import mobi.zalmelin.common_module.utils.LogUtils;
import mobi.zalmelin.iwp.LandingActivity;
import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwp.medals.MedalsActivity;
import mobi.zalmelin.iwp.medals.MedalsFragment;
import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;

public class SignInActivity extends AppCompatActivity
        implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Built in onCreate. startGoogleSignIn needs it, so that method must not run before onCreate.
     */
    private GoogleApiClient googleApiClient;
    private FirebaseAuth firebaseAuth;

    /**
     * Decides where a successful sign-in goes. It stays null when the intent has no extras and
     * becomes "" when extras exist without a "caller" key.
     */
    private String caller = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if(extras != null)
            caller = extras.getString("caller", "");

        // Assign fields
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestServerAuthCode(getString(R.string.default_web_client_id))
                .requestEmail()
                .requestProfile()
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.login"), new Scope("https://www.googleapis.com/auth/userinfo.profile"))
                .build();
        // enableAutoManage ties the client's connection to this activity's lifecycle and sends
        // connection failures to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        firebaseAuth = FirebaseAuth.getInstance();

        // The dialog appears on every onCreate. Its buttons call back into this activity, and
        // cancelling it finishes the activity.
        FragmentManager fm = getFragmentManager();
        SignInDialogFragment signInDialog = new SignInDialogFragment();
        signInDialog.show(fm, "SignInDialog");
    }

    public void startGoogleSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // The request code 9001 must match the check in onActivityResult, or the result is
        // ignored.
        startActivityForResult(signInIntent, 9001);
    }

    public void signInAnonymously() {
        // Binding the listener to this activity ties the callback to the activity's lifecycle. On
        // failure the user stays on the dialog and sees a toast.
        firebaseAuth.signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                LogUtils.logDebug("SignInActivity", "signInAnonymously:onComplete:" + task.isSuccessful());
                if (!task.isSuccessful()) {
                    LogUtils.logWarning("SignInActivity", "signInAnonymously", task.getException());
                    Toast.makeText(SignInActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                } else {
                    // Calling equals on the constant keeps a null caller safe, and null routes to
                    // LandingActivity the same way as in firebaseAuthWithGoogle.
                    startActivity(new Intent(SignInActivity.this, MedalsFragment.TAG.equals(caller) ? MedalsActivity.class : LandingActivity.class));
                    finish();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == 9001) {
            // Only request code 9001 is handled here. Other codes go only to the superclass.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = result.getSignInAccount();

                // Debug output appears only when AppConfig.enabled is set. The server auth code is
                // shown only as "<redacted>" or null, never as its value.
                if(AppConfig.enabled) {
                    LogUtils.logError("SignInActivity", "Google Sign In result debug." + result.getStatus().getStatusMessage());
                    LogUtils.logVerbose("SignInActivity", "GoogleSignInAccount.getServerAuthCode():"
                            + (account.getServerAuthCode() != null ? "<redacted>" : null));
                    LogUtils.logVerbose("SignInActivity", "GoogleSignInAccount.getEmail():" + account.getEmail());
                }
                // The flag is set as soon as Google sign-in succeeds, before Firebase
                // authentication finishes. It stays true even if the Firebase step later fails.
                LandingActivity.googleSignInSuccessful = true;
                // The profile task runs in the background at the same time as the Firebase sign-in
                // below. Nothing orders the two, and neither waits for the other.
                new GetProfileTask().execute(account);

                firebaseAuthWithGoogle(account);
            } else {
                LogUtils.logError("SignInActivity", "Google Sign In failed." + result.toString());
            }
        }
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        LogUtils.logDebug("SignInActivity", "firebaseAuthWithGoogle:" + acct.getId());

        // Only the Google ID token goes into the Firebase credential. The access-token argument is
        // null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        LogUtils.logDebug("SignInActivity", "signInWithCredential:onComplete:" + task.isSuccessful());

                        // If sign in fails, display a message to the user.
                        if (!task.isSuccessful()) {
                            LogUtils.logWarning("SignInActivity", "signInWithCredential", task.getException());
                            Toast.makeText(SignInActivity.this, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // Returns to the medals screen only when the caller extra equals
                            // MedalsFragment.TAG. A null or other caller goes to LandingActivity.
                            if(caller != null && caller.equals(MedalsFragment.TAG))
                                startActivity(new Intent(SignInActivity.this, MedalsActivity.class));
                            else
                                startActivity(new Intent(SignInActivity.this, LandingActivity.class));
                            finish();
                        }
                    }
                });
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        LogUtils.logDebug("SignInActivity", "onConnectionFailed:" + connectionResult);
        Toast.makeText(this, "Google Play Services error.", Toast.LENGTH_SHORT).show();
    }

    /**
     * An inner class, so each instance holds the activity and uses it for getApplicationContext to
     * read the client id and secret strings.
     */
    class GetProfileTask extends AsyncTask<GoogleSignInAccount, Void, Void> {

        @Override
        protected Void doInBackground(GoogleSignInAccount... googleSignInAccounts) {
            // Only the first account passed to execute is read, and onActivityResult always passes
            // exactly one.
            if(AppConfig.enabled) {
                LogUtils.logDebug("SignInActivity", "GetProfileTask. googleSignInAccounts[0].getServerAuthCode():"
                        + (googleSignInAccounts[0].getServerAuthCode() != null ? "<redacted>" : null));
                LogUtils.logDebug("SignInActivity", "GetProfileTask. googleSignInAccounts[0].getId():" + googleSignInAccounts[0].getId());
                LogUtils.logDebug("SignInActivity", "GetProfileTask. googleSignInAccounts[0].getIdToken():"
                        + (googleSignInAccounts[0].getIdToken() != null ? "<redacted>" : null));
            }
            try {
                com.google.api.client.http.javanet.NetHttpTransport transport = new com.google.api.client.http.javanet.NetHttpTransport();
                com.google.api.client.json.jackson2.JacksonFactory jsonFactory = com.google.api.client.json.jackson2.JacksonFactory.getDefaultInstance();

                // Exchanges the account's one-time server auth code for tokens, using the web
                // client id and secret from string resources and the out-of-band redirect URI.
                // This call hits the network and must stay off the main thread.
                GoogleAuthorizationCodeTokenRequest tokenFlow = new GoogleAuthorizationCodeTokenRequest(
                        transport,
                        jsonFactory,
                        getApplicationContext().getString(R.string.default_web_client_id),
                        getApplicationContext().getString(R.string.server_client_secret),
                        googleSignInAccounts[0].getServerAuthCode(),
                        "urn:ietf:wg:oauth:2.0:oob");

                GoogleTokenResponse tokenResponse = tokenFlow.execute();

                // The credential gets the same client id and secret, then setFromTokenResponse
                // loads the access token, refresh token and expiry from the exchange result.
                GoogleCredential credential = new GoogleCredential.Builder()
                        .setClientSecrets(getApplicationContext().getString(R.string.default_web_client_id),
                                getApplicationContext().getString(R.string.server_client_secret))
                        .setTransport(transport).setJsonFactory(jsonFactory)
                        .build();

                credential.setFromTokenResponse(tokenResponse);

                // Fetches the signed-in user's own profile ("people/me") from the People API with
                // the new credential.
                Person profile = new PeopleService
                        .Builder(transport, jsonFactory, credential)
                        .setApplicationName("friendlyChat demo")
                        .build()
                        .people()
                        .get("people/me")
                        .execute();

                if(AppConfig.enabled) {
                    Log.d("SignInActivity", "GetProfileTask. getGenders:" + profile.getGenders());
                    Log.d("SignInActivity", "GetProfileTask. getBirthdays:" + profile.getBirthdays());
                    Log.d("SignInActivity", "GetProfileTask. getAgeRange:" + profile.getAgeRange());
                    Log.d("SignInActivity", "GetProfileTask. getLocales:" + profile.getLocales());
                    Log.d("SignInActivity", "GetProfileTask. getAddresses:" + profile.getAddresses());
                    Log.d("SignInActivity", "GetProfileTask. getInterests:" + profile.getInterests());
                    Log.d("SignInActivity", "GetProfileTask. getEtag:" + profile.getEtag());
                    Log.d("SignInActivity", "GetProfileTask. getBiographies:" + profile.getBiographies());
                    Log.d("SignInActivity", "GetProfileTask. getUrls:" + profile.getUrls());
                    Log.d("SignInActivity", "GetProfileTask. profile to string:\n" + profile.toString());
                }
                // The backend manager is told about sign-in only after the token exchange and
                // profile fetch both succeed. Any exception skips this call and is only logged.
                IwpBackendMgr.getInstance().onSignInCompleted();
            } catch (IOException e) {
                e.printStackTrace();
                LogUtils.logDebug("SignInActivity", "GetProfileTask. IOException:" + e.toString(), e);
            } catch (Exception e) {
                LogUtils.logDebug("SignInActivity", "GetProfileTask. Exception:" + e.toString(), e);
            }
            // Returns nothing and defines no onPostExecute, so the main thread gets no result or
            // error from this task.
            return null;
        }


    }

}
