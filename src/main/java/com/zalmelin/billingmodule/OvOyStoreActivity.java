/*
 * Runs a store screen: onCreate builds a StoreManager, passes its store data to a BillingHelper
 * and places a StoreFragment in the container view. Each onResume checks for a signed-in,
 * non-anonymous Firebase user. Without one, it shows a dialog that closes the activity and
 * switches the fragment to its logged-out view. With one, it connects the billing helper when its
 * status is 0 and refreshes the store manager. The signedIn flag set on resume is what
 * refreshStore later reads to pick the fragment's view.
 */
package com.zalmelin.billingmodule;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.google.firebase.auth.FirebaseAuth;
import com.zalmelin.billingmodule.billing.BillingHelper;
import com.zalmelin.billingmodule.ui.StoreFragment;

import mobi.zalmelin.common_module.utils.Slog;

public class OvOyStoreActivity extends AppCompatActivity {

    /**
     * Created once in onCreate; every later use still null-checks it before calling into the
     * fragment.
     */
    private StoreFragment storeFragment;

    private BillingHelper billingHelper;

    private StoreManager storeManager;

    private boolean signedIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(BillingResources.LayoutResources.ovoy_coin_contain_view_layout);
        findViewById(BillingResources.IdResources.ovoy_coin_contain_view);

        // Built before the BillingHelper, because the helper is constructed with this manager's
        // store data.
        storeManager = new StoreManager(this);
        // create managers
        billingHelper = new BillingHelper(this, storeManager.getStoreData());

        // initialized fragments
        storeFragment = new StoreFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(BillingResources.IdResources.ovoy_coin_contain_view, storeFragment, StoreFragment.class.getSimpleName());
        // Commits even if the activity state was already saved, so no exception is thrown then;
        // the replacement can be lost if that saved state is restored.
        ft.commitAllowingStateLoss();

    }

    /**
     * Returns true only for a non-anonymous current user. Otherwise it also shows a dialog as a
     * side effect, and both of its exits (OK and back) call finish(). Touching outside cannot
     * cancel it.
     */
    private boolean checkLogin() {
        boolean checkLoggedIn = false;

        // Counts as signed in only when getCurrentUser() is non-null and its isAnonymous() returns false.
        if (!(FirebaseAuth.getInstance().getCurrentUser() == null) &&
                     FirebaseAuth.getInstance().getCurrentUser().isAnonymous() == false) {
            checkLoggedIn = true;
        }

        if(checkLoggedIn == false) {
            AlertDialog dialog = createMessageDialog(getString(BillingResources.StringResources.coin_notify),null);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
                        // Back is consumed by returning true; any other key returns false, so the
                        // dialog's default key handling still applies.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.dismiss();
                            finish();
                        return true;
                    }
                    return false;
                } 
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        return checkLoggedIn;
    }

    private AlertDialog createMessageDialog(final String title, final String detail)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(detail);
        builder.setPositiveButton(BillingResources.StringResources.Ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                finish();
            }
        });
        return builder.create();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume, so a user who signs in elsewhere and comes back gets the
        // store without recreating the activity.
        signedIn = checkLogin();
        if(signedIn == false) {
            if (storeFragment != null) {
                storeFragment.showLoggedOut();
            }
            return;
        }

        if (billingHelper != null) {
            // Connects only when the status is 0; any other status leaves the helper as it is.
            if (billingHelper.getStatus() == 0){
                billingHelper.connect();
            }
        }

        if (storeManager != null) {
            storeManager.refresh();
        }
    }

    public BillingHelper getBillingHelper() {
        return billingHelper;
    }

    @Override
    public void onDestroy() {
        Slog.d("OvOyStoreActivity", "Destroying helper.");
        if (billingHelper != null) {
            billingHelper.dispose();
        }

        super.onDestroy();
    }

    /**
     * Does not recheck the login; it uses signedIn from the last onResume, which is false until
     * the first resume has run.
     */
    public void refreshStore() {
        logUpdateThread();
        if(signedIn == false) {
            if (storeFragment != null) {
                storeFragment.showLoggedOut();
            }
            return;
        }

        if (storeFragment != null) {
            storeFragment.showLoggedIn();
        }
    }

    void showMessage(final int res, final Object param) {
        // Throws when called off the main thread, before any dialog is built.
        if (Looper.getMainLooper().getThread() != Thread.currentThread())
            throw new RuntimeException("Dialog could be shown only from the main thread");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNeutralButton("OK", null);
        // With a null param, res is used directly as the message; otherwise it is a format string
        // that receives param as its single argument.
        if (param == null) builder.setMessage(res);
        else builder.setMessage(getResources().getString(res, param));
        builder.create().show();
    }

    void onStoreUpdated() {
        if (storeFragment != null) {
            storeFragment.refreshView();
        }
    }

    public StoreManager getStoreManager() {
        return storeManager;
    }

    private void logUpdateThread() {
        Slog.d("OvOyStoreActivity", "Updating the UI. Thread: " + Thread.currentThread().getName());
    }

}
