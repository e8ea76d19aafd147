/*
 * A service base that hands over only itself: it returns itself as the exported instance, and
 * returns null for both the default service class and the preference key.
 */
package org.zalmelin.iwp_util.client;

import android.content.Intent;
import android.os.Looper;

import org.zalmelin.iwp_util.tunnel.InterludeWallpaperService;

public class ServiceTunnel extends InterludeWallpaperService {
    /**
     * The superclass result is cast without a check. If it returns an object that is not a
     * PassThroughTunnel, the cast throws ClassCastException.
     */
    public static PassThroughTunnel establishTunnel(PassThroughTunnel endpoint, Looper persistentLooper, Intent intent, Object payload) {
        return (PassThroughTunnel) InterludeWallpaperService.establishTunnel(endpoint, persistentLooper, intent, payload);
    }

    @Override
    public Object getExportedServiceInstance(){
        return ServiceTunnel.this;
    }

    @Override
    public Class getDefaultServiceClass() {
        return null;
    }

    @Override
    public String getServiceClassFromPreference() {
        return null;
    }
}
