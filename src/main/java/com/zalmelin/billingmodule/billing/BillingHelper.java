/*
 * Wraps a BillingService connection for the store activity and turns a buy request for a sku into
 * a purchase of the matching coin pack in the shared StoreData. connect must come first: until the
 * service reports onConnected, purchase reports the pack as unpaid to the activity's StoreManager.
 * Real purchase results go the same way, and dispose disconnects and returns to the disconnected
 * status.
 */
package com.zalmelin.billingmodule.billing;

import android.app.Activity;

import com.zalmelin.billingmodule.OvOyStoreActivity;
import com.zalmelin.billingmodule.StoreManager;

import billingservice.BillingService;

/**
 * The store's link to the billing service: connects, buys a coin pack of the store data by its
 * sku, and hands the answer to the store's StoreManager. Without a connection nothing is paid.
 */
public class BillingHelper {
    public static final int STATUS_DISCONNECTED = 0;
    public static final int STATUS_CONNECTING = 1;
    public static final int STATUS_CONNECTED = 2;

    private final Activity activity;
    private final StoreManager.StoreData storeData;
    private BillingService service;
    private int status = STATUS_DISCONNECTED;

    public BillingHelper(Activity activity, StoreManager.StoreData storeData) {
        this.activity = activity;
        this.storeData = storeData;
    }

    public int getStatus() {
        return status;
    }

    public void connect() {
        status = STATUS_CONNECTING;
        service = BillingService.connect(activity, new BillingService.ConnectionListener() {
            @Override
            public void onConnected() {
                // A connection that completes after dispose leaves the status disconnected.
                if (status == STATUS_CONNECTING) {
                    status = STATUS_CONNECTED;
                }
            }
        });
    }

    public void purchase(String sku) {
        // A sku that matches no pack does nothing at all.
        for (final StoreManager.CoinPack pack : storeData.packs) {
            if (pack.sku.equals(sku)) {
                // The activity given to the constructor must be an OvOyStoreActivity, or this cast
                // throws.
                final StoreManager storeManager = ((OvOyStoreActivity) activity).getStoreManager();
                if (status != STATUS_CONNECTED) {
                    storeManager.onPurchaseFinished(pack, false);
                    return;
                }
                service.purchase(activity, sku, new BillingService.PurchaseListener() {
                    @Override
                    public void onPurchaseFinished(String productId, boolean purchased) {
                        storeManager.onPurchaseFinished(pack, purchased);
                    }
                });
                return;
            }
        }
    }

    public void dispose() {
        if (service != null) {
            // With the service dropped, connect must run again before any purchase can be paid.
            service.disconnect();
            service = null;
        }
        status = STATUS_DISCONNECTED;
    }
}
