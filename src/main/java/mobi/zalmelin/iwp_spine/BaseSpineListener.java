package mobi.zalmelin.iwp_spine;

import com.badlogic.gdx.ApplicationListener;

/**
 * Base of the Spine scene listeners. libGDX calls create, resize, render, pause, resume and
 * dispose on its GL thread; a wallpaper listener also gets the launcher's icon drops, which the
 * Spine scene ignores.
 */
public abstract class BaseSpineListener implements ApplicationListener {

    public void iconDropped(int x, int y) {
    }
}
