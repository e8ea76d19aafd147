package jp.live2d.framework;

/**
 * Stand-in for the Live2D Cubism 2 framework's Live2DFramework (not served): holds the platform
 * manager through which models read their files.
 */
public class Live2DFramework {
    private static IPlatformManager platformManager;

    public static void setPlatformManager(IPlatformManager manager) {
        platformManager = manager;
    }

    public static IPlatformManager getPlatformManager() {
        return platformManager;
    }
}
