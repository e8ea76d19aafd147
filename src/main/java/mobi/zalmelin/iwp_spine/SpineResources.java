package mobi.zalmelin.iwp_spine;

import mobi.zalmelin.iwp_spine.campaign.BalloonActor;

/**
 * The Spine textures shared by the whole process, which no scene's dispose frees.
 */
public class SpineResources {

    public static void dispose() {
        BalloonActor.disposeTextures();
    }
}
