/*
 * Looks up two fixed class names through ServiceClassResolver and returns each class's canonical
 * name. Each returns an empty string when the lookup throws or yields null, so callers can detect
 * a missing module by checking for an empty result.
 */
package mobi.zalmelin.wallpaper;

import mobi.zalmelin.common_module.utils.LogUtils;

import org.zalmelin.iwp_util.client.ServiceClassResolver;

public class SpineClassFinder{
    private static String TAG = "SpineReflection";

    public String findSpine2dClassName(){
        String canonicalName = "";

        // find spine module class path
        ServiceClassResolver serviceClassResolver = new ServiceClassResolver();
        Class clazz = null;

        // A failed lookup is logged at debug level and returns the empty string without reaching
        // the info log below.
        try {
            clazz = serviceClassResolver.findClass("mobi.zalmelin.iwp_spine.Spine2dLW");
        } catch (Exception e){
            LogUtils.logDebug(TAG, "ex:"+e.getMessage());
            return canonicalName;
        }

        if (clazz != null) {
            canonicalName = clazz.getCanonicalName();
        }

        LogUtils.logInfo(TAG, "canonicalName: "+canonicalName);

        return canonicalName;
    }

    public String findWallpaperProviderClassName(){
        String wallpaperServiceName = "";

        // find spine module class path
        ServiceClassResolver serviceClassResolver = new ServiceClassResolver();
        Class clazz = null;

        // Same lookup pattern as findSpine2dClassName, applied to the provider service class.
        try {
            clazz = serviceClassResolver.findClass("mobi.zalmelin.iwp_spine.WallpaperProviderService");

        } catch (Exception e){
            LogUtils.logDebug(TAG, "ex:"+e.getMessage());
            return wallpaperServiceName;
        }

        if (clazz != null) {
            wallpaperServiceName = clazz.getCanonicalName();
        }

        LogUtils.logInfo(TAG, "canonicalName:" + wallpaperServiceName);

        return wallpaperServiceName;
    }
}
