package billingservice;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for a billing service (not served): the connection to the payment service of the app
 * store. Nothing can be paid through it, so every purchase is answered as not paid. Answers come
 * on the main thread.
 */
public class BillingService {
    public interface ConnectionListener {
        void onConnected();
    }

    public interface PurchaseListener {
        void onPurchaseFinished(String productId, boolean purchased);
    }

    private boolean connected;

    private BillingService() {
    }

    public static BillingService connect(Context context, final ConnectionListener listener) {
        final BillingService service = new BillingService();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                service.connected = true;
                listener.onConnected();
            }
        });
        return service;
    }

    /** Throws IllegalStateException unless connected. */
    public void purchase(Activity activity, final String productId, final PurchaseListener listener) {
        if (!connected) {
            throw new IllegalStateException("The billing service is not connected");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(productId, false);
            }
        });
    }

    public void disconnect() {
        connected = false;
    }
}
