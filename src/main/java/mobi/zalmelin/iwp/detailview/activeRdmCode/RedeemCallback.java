package mobi.zalmelin.iwp.detailview.activeRdmCode;

import mobi.zalmelin.iwpbn.sdk.IwpBackendMgr;

/**
 * The answer of activeRedeemCodeService: the code the user got, or why there is none.
 */
public interface RedeemCallback {
    void onRedeemCodeReceived(String code);

    void onRedeemError(IwpBackendMgr.RedeemError redeemError);
}
