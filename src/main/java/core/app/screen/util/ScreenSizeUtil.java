package core.app.screen.util;

import android.content.Context;

/**
 * The screen size in pixels, as last given by the display or the GL surface.
 */
public class ScreenSizeUtil {
    public static int width;
    public static int height;

    public static void init(Context context, int width, int height) {
        ScreenSizeUtil.width = width;
        ScreenSizeUtil.height = height;
    }
}
