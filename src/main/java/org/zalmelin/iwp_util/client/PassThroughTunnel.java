package org.zalmelin.iwp_util.client;

import android.os.Looper;
import android.os.Messenger;

import org.zalmelin.iwp_util.tunnel.TunnelEndpoint;

/**
 * Every override only delegates to TunnelEndpoint. The remote event and command hooks stay no-ops
 * unless a further subclass replaces them.
 */
public class PassThroughTunnel extends TunnelEndpoint {

    public PassThroughTunnel() {
        super();
    }

    @Override
    public void initialize(Looper paramLooper, Messenger paramMessenger, int paramInt, Object paramExtra) {
        super.initialize(paramLooper, paramMessenger, paramInt, paramExtra);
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
