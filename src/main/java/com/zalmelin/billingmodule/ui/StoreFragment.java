/*
 * Shows the coin store. onCreateView inflates the store layout and keeps its views. refreshView
 * redraws the coin count and one row per pack from the activity's StoreManager data, each row with
 * a buy button that hands the pack's sku to the activity's BillingHelper. showLoggedOut and
 * showLoggedIn switch between the sign-in notice and the content.
 */
package com.zalmelin.billingmodule.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmelin.billingmodule.BillingResources;
import com.zalmelin.billingmodule.OvOyStoreActivity;
import com.zalmelin.billingmodule.StoreManager;

/**
 * The coin store: the user's coins and a row per coin pack whose button buys it, or, signed out,
 * only the sign-in notice.
 */
public class StoreFragment extends Fragment {
    private View signedOutView;
    private View contentView;
    private TextView coinsView;
    private LinearLayout packsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(BillingResources.LayoutResources.ovoy_store_fragment, container, false);
        signedOutView = view.findViewById(BillingResources.IdResources.store_signed_out);
        contentView = view.findViewById(BillingResources.IdResources.store_content);
        coinsView = view.findViewById(BillingResources.IdResources.store_coins);
        packsView = view.findViewById(BillingResources.IdResources.store_packs);
        return view;
    }

    public void showLoggedOut() {
        // The views exist only after onCreateView, so earlier calls are ignored.
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
            signedOutView.setVisibility(View.VISIBLE);
        }
    }

    public void showLoggedIn() {
        if (contentView != null) {
            signedOutView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    public void refreshView() {
        final OvOyStoreActivity activity = (OvOyStoreActivity) getActivity();
        // Returns when the fragment is detached or its view has not been created yet.
        if (activity == null || contentView == null) {
            return;
        }
        StoreManager.StoreData data = activity.getStoreManager().getStoreData();
        // The coin count fills the store_coins format string, e.g. 250 yields that text with 250
        // in it.
        coinsView.setText(getString(BillingResources.StringResources.store_coins, data.coins));
        // Rows are rebuilt on every refresh, so buttons for packs no longer in the list disappear.
        packsView.removeAllViews();
        for (final StoreManager.CoinPack pack : data.packs) {
            // packsView is passed for layout parameters only; the row is attached by addView
            // below.
            View row = LayoutInflater.from(activity).inflate(BillingResources.LayoutResources.ovoy_store_pack_item, packsView, false);
            ((TextView) row.findViewById(BillingResources.IdResources.store_pack_title)).setText(pack.title);
            Button buy = row.findViewById(BillingResources.IdResources.store_pack_buy);
            buy.setText(pack.price);
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.getBillingHelper().purchase(pack.sku);
                }
            });
            packsView.addView(row);
        }
    }
}
