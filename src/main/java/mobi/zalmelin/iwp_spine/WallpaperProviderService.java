/*
 * A ServiceTunnel that exports itself, names Spine2dLW as the default service class and returns
 * "IWP_SERVICE" from getServiceClassFromPreference.
 */
package mobi.zalmelin.iwp_spine;

import org.zalmelin.iwp_util.client.ServiceTunnel;

public class WallpaperProviderService extends ServiceTunnel {
	@Override
	public Object getExportedServiceInstance() {
		return this;
	}

	@Override
	public Class getDefaultServiceClass() {
		return Spine2dLW.class;
	}

	@Override
	public String getServiceClassFromPreference() {
		return "IWP_SERVICE";
	}
}
