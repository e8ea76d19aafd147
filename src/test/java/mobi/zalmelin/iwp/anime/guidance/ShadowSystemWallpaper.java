package mobi.zalmelin.iwp.anime.guidance;

import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import mobi.zalmelin.iwp.detailview.ShadowLiveWallpaperManager;

/** The device's static wallpaper, which Robolectric's WallpaperManager does not keep (none by default). */
@Implements(WallpaperManager.class)
public class ShadowSystemWallpaper extends ShadowLiveWallpaperManager {
    static Drawable wallpaper;

    @Implementation
    protected Drawable getDrawable() {
        return wallpaper;
    }
}
