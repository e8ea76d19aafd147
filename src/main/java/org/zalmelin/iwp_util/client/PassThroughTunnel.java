/*
 * A concrete endpoint that adds no behaviour: each override only calls the matching TunnelEndpoint
 * method, so it acts exactly like its base class. ServiceTunnel.establishTunnel casts its result
 * to this type, so callers get a concrete TunnelEndpoint subclass.
 */
package org.zalmelin.iwp_util.client;

import android.os.Looper;
import android.os.Messenger;

import org.zalmelin.iwp_util.tunnel.TunnelEndpoint;

public class PassThroughTunnel extends TunnelEndpoint {

    public PassThroughTunnel() {
        super();
    }

    @Override
    public void initialize(Looper looper, Messenger remoteMessenger, int tunnelId, Object extra) {
        super.initialize(looper, remoteMessenger, tunnelId, extra);
    }

    @Override
    public void requestMemoryCheck() {
        super.requestMemoryCheck();
    }

    @Override
    public void onRemoteEvent(int msgFrom, int msgData) {
        super.onRemoteEvent(msgFrom, msgData);
    }

    @Override
    public void onRemoteCommand(int msgData) {
        super.onRemoteCommand(msgData);
    }
}
