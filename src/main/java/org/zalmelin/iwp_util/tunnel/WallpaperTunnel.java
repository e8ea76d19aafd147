package org.zalmelin.iwp_util.tunnel;

import org.zalmelin.iwp_util.client.PassThroughTunnel;

/**
 * Tunnel of the interlude wallpaper. Dispatching a trigger asks the provider to restart with the
 * service class it names.
 */
public class WallpaperTunnel extends PassThroughTunnel {

    public void dispatchTrigger(String serviceClassName) {
        restartService(serviceClassName);
    }
}
