package mobi.zalmelin.common_module.utils;

import android.content.Context;

/**
 * Sizes derived from the screen.
 */
public class DimenUtils {

    /**
     * The width in pixels of one item when the screen's width holds this many columns.
     */
    public static int calculateItemWidth(Context context, float columns) {
        return (int) (context.getResources().getDisplayMetrics().widthPixels / columns);
    }
}
