/*
 * The concrete service: it exports itself, names InterludeWallpaper as the default service class,
 * and supplies a non-null preference key where ServiceTunnel returns null.
 */
package org.zalmelin.iwp_util.interlude;

import org.zalmelin.iwp_util.client.ServiceTunnel;

public class WallpaperProviderService extends ServiceTunnel {

    @Override
    public Object getExportedServiceInstance(){
        return WallpaperProviderService.this;
    }

    @Override
    public Class getDefaultServiceClass() {
        return InterludeWallpaper.class;
    }

    // Preference key under which the service class is stored
    @Override
    public String getServiceClassFromPreference() {
        // This is the same string that TunnelEndpoint.requestServiceRestart uses as its Bundle
        // key.
        return "IWP_SERVICE";
    }
}
