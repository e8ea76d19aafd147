package mobi.zalmelin.iwp_spine;

/**
 * The Spine resources shared by the whole process. Each balloon owns its textures and its scene's
 * dispose frees them, so none is left to free here.
 */
public class SpineResources {

    public static void dispose() {
    }
}
