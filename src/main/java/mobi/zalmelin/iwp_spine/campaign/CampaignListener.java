/*
 * Declares two callbacks: one for a finished animation, one that receives a CampaignManager.
 */
package mobi.zalmelin.iwp_spine.campaign;

public interface CampaignListener {

	public abstract void onAnimationDone();
	
	public abstract void onCampaignAttached(CampaignManager manager);
	
}
