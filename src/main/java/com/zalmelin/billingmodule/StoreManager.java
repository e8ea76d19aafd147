/*
 * Holds one OvOyStoreActivity's coin store data and syncs it with the backend's realtime database.
 * refresh reads the pack list, then the signed-in user's coin count, and only after both calls
 * back into the activity to redraw. onPurchaseFinished adds a paid pack's coins to the user's
 * count in a transaction and then refreshes. StoreData is a single object filled in place, which
 * BillingHelper and StoreFragment read.
 */
package com.zalmelin.billingmodule;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;

/**
 * The coin store's state: the coin packs on sale, v1/store/coin_packs/<sku> {title, coins, price},
 * and the signed-in user's coins, v1/users/<uid>/coins, which a paid purchase raises by the pack's.
 */
public class StoreManager {
    /**
     * Filled by the database mapping from a pack node's fields; sku is the node's key and is set
     * afterwards.
     */
    public static class CoinPack {
        public String sku;
        public String title;
        public long coins;
        public String price;
    }

    public static class StoreData {
        public final ArrayList<CoinPack> packs = new ArrayList<>();
        public long coins;
    }

    private final OvOyStoreActivity activity;
    private final StoreData storeData = new StoreData();

    public StoreManager(OvOyStoreActivity activity) {
        this.activity = activity;
    }

    public StoreData getStoreData() {
        return storeData;
    }

    /**
     * Null when nobody is signed in. Callers treat this as zero coins or as an unpaid purchase.
     */
    private static DatabaseReference coinsRef() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user == null ? null
                : IwpBackendMgr.getDatabase().getReference().child("v1").child("users").child(user.getUid()).child("coins");
    }

    /**
     * Reads the packs, fewest coins first, and the user's coins, then updates the store.
     */
    public void refresh() {
        IwpBackendMgr.getDatabase().getReference().child("v1").child("store").child("coin_packs").orderByChild("coins")
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The list is rebuilt from scratch on each read, in the query's coin order, e.g. a
                // 100-coin pack before a 500-coin pack.
                storeData.packs.clear();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    CoinPack pack = child.getValue(CoinPack.class);
                    pack.sku = child.getKey();
                    storeData.packs.add(pack);
                }
                DatabaseReference coins = coinsRef();
                if (coins == null) {
                    storeData.coins = 0;
                    updated();
                    return;
                }
                coins.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Long value = dataSnapshot.getValue(Long.class);
                        // A missing coins node reads as null and shows as 0.
                        storeData.coins = value == null ? 0 : value;
                        updated();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }

            // On a failed read neither path calls updated, so the activity keeps showing its
            // previous data.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void updated() {
        activity.refreshStore();
        activity.onStoreUpdated();
    }

    /**
     * What the billing service answered for a purchase of pack: paid adds its coins to the user's.
     */
    public void onPurchaseFinished(final CoinPack pack, boolean paid) {
        DatabaseReference coins = coinsRef();
        // An unpaid purchase and a signed-out user both get the unpaid message, with no database
        // write.
        if (!paid || coins == null) {
            activity.showMessage(BillingResources.StringResources.store_purchase_unpaid, pack.title);
            return;
        }
        coins.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Long value = mutableData.getValue(Long.class);
                mutableData.setValue((value == null ? 0 : value) + pack.coins);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                // The message and the refresh follow every outcome of the transaction; the refresh
                // shows the count the database then holds.
                activity.showMessage(BillingResources.StringResources.store_purchase_done, pack.title);
                refresh();
            }
        });
    }
}
