/*
 * Collects the billing module's layout, view id and string resource ids under fixed names. The
 * store code uses these constants instead of R directly, and each one copies an R value.
 */
package com.zalmelin.billingmodule;

import mobi.zalmelin.iwp.R;

/**
 * Maps the store's stable resource names onto the generated resource ids.
 */
public final class BillingResources {
    /**
     * Layouts for the store screen, its pack rows and a coin view.
     */
    public static final class LayoutResources {
        public static final int ovoy_coin_contain_view_layout = R.layout.ovoy_coin_contain_view_layout;
        public static final int ovoy_store_fragment = R.layout.ovoy_store_fragment;
        public static final int ovoy_store_pack_item = R.layout.ovoy_store_pack_item;
    }

    /**
     * View ids looked up inside those layouts by the store fragment.
     */
    public static final class IdResources {
        public static final int ovoy_coin_contain_view = R.id.ovoy_coin_contain_view;
        public static final int store_signed_out = R.id.store_signed_out;
        public static final int store_content = R.id.store_content;
        public static final int store_coins = R.id.store_coins;
        public static final int store_packs = R.id.store_packs;
        public static final int store_pack_title = R.id.store_pack_title;
        public static final int store_pack_buy = R.id.store_pack_buy;
    }

    public static final class StringResources {
        public static final int coin_notify = R.string.coin_notify;
        /**
         * Taken from the platform's own strings rather than the app's.
         */
        public static final int Ok = android.R.string.ok;
        public static final int store_coins = R.string.store_coins;
        public static final int store_purchase_unpaid = R.string.store_purchase_unpaid;
        public static final int store_purchase_done = R.string.store_purchase_done;
    }
}
