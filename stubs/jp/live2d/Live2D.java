package jp.live2d;

/**
 * Stand-in for the Live2D Cubism 2 SDK's Live2D class (not served): the library's entry point. The
 * stand-in keeps no native state, so there is nothing to set up.
 */
public class Live2D {
    public static void init() {
    }
}
