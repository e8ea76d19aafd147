/*
 * Maps a user response of like, dislike or comment to a list of animation names and hands that
 * list to one actor from a shared list. The constructor reads the three name arrays from
 * SpineAssets once and logs them. Later, playAnimation only picks the array for the response and
 * passes it to that actor's setAnimations, so the actor's AnimationManager decides how the names
 * are played.
 */
package mobi.zalmelin.iwp_spine.campaign;

import android.util.Log;

import java.util.ArrayList;

import mobi.zalmelin.iwp_spine.assets.AssetSource;
import mobi.zalmelin.iwp_spine.assets.SpineAssets;

public class CampaignManager {
	public enum UserResponse {
		LIKE, DISLIKE, COMMENT
	}
	/* Animations follows assets */
	private String[] likeAnimations;
	private String[] dislikeAnimations;
	private String[] commentAnimations;
	private String getTag(){
		return "SpineCampaign";
	}

	private ArrayList<IwpActor> actors;

	public CampaignManager(ArrayList<IwpActor> actors) {
		this.actors = actors;
		likeAnimations = SpineAssets.getArrayAsset(AssetSource.AssetType.CAMPAIGN_LIKE);
		dislikeAnimations = SpineAssets.getArrayAsset(AssetSource.AssetType.CAMPAIGN_DISLIKE);
		commentAnimations = SpineAssets.getArrayAsset(AssetSource.AssetType.CAMPAIGN_COMMENT);
		// A section is added only for an array that is not null, so the log line can list any
		// subset of the three groups.
		StringBuilder logStr = new StringBuilder("[" + getTag() + "]");
		if (likeAnimations != null) {
			logStr.append(" like animations:");
			for (int i = 0; i < likeAnimations.length; i++)
				logStr.append(" " + likeAnimations[i].toString());
		}
		if (dislikeAnimations != null ) {
			logStr.append(", dislike animations:");
			for (int i = 0; i < dislikeAnimations.length; i++)
				logStr.append(" " + dislikeAnimations[i].toString());
		}
		if (commentAnimations != null ) {
			logStr.append(", Comment animations:");
			for (int i = 0; i < commentAnimations.length; i++)
				logStr.append(" " + commentAnimations[i].toString());
		}
		Log.i(getTag(), logStr.toString());
	}
	public void playAnimation( UserResponse r ) {
		
		// Index 0 targets the first actor in the list.
		playAnimation( r, 0);
		
	}
	public void playAnimation( UserResponse r, int index ) {
		// The index must be below actors.size(); this guard only covers a null list, an empty list
		// and a null entry at that index.
		if (actors == null || actors.size() == 0  || actors.get(index) == null) {
			Log.i(getTag(), "[playAnimation]return. mIwpActor_list:"
					+ actors);
			return;
		}
		Log.i(getTag(), "[playAnimation]index:"+index+" user_response:"+r);
		// A null array from the constructor is passed on unchanged, so the response is sent to
		// setAnimations even when no names were loaded.
		switch ( r ) {
		case LIKE:
				actors.get(index).setAnimations(likeAnimations);
			break;
		case DISLIKE:
				actors.get(index).setAnimations(dislikeAnimations);
			break;
		case COMMENT:
				actors.get(index).setAnimations(commentAnimations);
				
			break;
		default:
			break;
		}
	}
}
