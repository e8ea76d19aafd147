/*
 * One side of a two-way Messenger channel. initialize builds a Handler on the given Looper and
 * posts message 0x1 to it. When that message is handled, the endpoint sends its own Messenger to
 * the remote side as message 0x2 with its tunnelId. After that, incoming 0x5 messages are passed
 * to onRemoteEvent and 0x6 messages to onRemoteCommand. Outgoing 0x3 (memory check) and 0x4
 * (service restart) messages go through sendThroughTunnel.
 */
package org.zalmelin.iwp_util.tunnel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import mobi.zalmelin.common_module.utils.LogUtils;

public class TunnelEndpoint {
    private Looper looper;
    private Messenger remoteMessenger;
    Handler handler;
    Messenger localMessenger;
    int tunnelId;
    private Object extra;
    private Object lock;

    public void initialize(Looper looper, Messenger remoteMessenger,
                           int tunnelId, Object extra) {
        this.looper = looper;
        this.remoteMessenger = remoteMessenger;
        this.tunnelId = tunnelId;
        this.extra = extra;
        // The lock is only created here, along with remoteMessenger. A send made before initialize
        // throws a NullPointerException, and sendThroughTunnel catches and logs it.
        this.lock = new Object();
        this.handler = new Handler(this.looper) {
            // This field is set only while handling 0x1. The remote side gets the local Messenger
            // only after that, so replies of type 0x5 and 0x6 find it already set.
            TunnelEndpoint tunnel;

            @Override
            public final void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0x1:
                        // Hand our own messenger to the remote side so it can reply
                        tunnel = (TunnelEndpoint) msg.obj;
                        tunnel.localMessenger = new Messenger(tunnel.handler);
                        Message localMessage = Message.obtain();
                        localMessage.what = 0x2;
                        localMessage.arg1 = tunnel.tunnelId;
                        localMessage.obj = tunnel.localMessenger;
                        tunnel.sendThroughTunnel(localMessage);
                        LogUtils.logDebug("IWPtnnl", "establish bi-direction tunnel");
                        break;
                    case 0x5:
                        try {
                            // The remote side puts the sender in arg2 and the data in arg1. Any
                            // exception from a subclass override is swallowed, so the handler
                            // keeps processing later messages.
                            tunnel.onRemoteEvent(msg.arg2, msg.arg1);
                        } catch (Throwable ignored) {
                        }
                        break;
                    case 0x6:
                        try {
                            tunnel.onRemoteCommand(msg.arg1);
                        } catch (Throwable ignored) {
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        // The handshake is posted rather than run directly, so it runs on the looper's thread and
        // not on the caller's.
        this.handler.sendMessage(this.handler.obtainMessage(0x1, this));
    }

    public void requestMemoryCheck() {
        LogUtils.logDebug("IWPtnnl", "request memory check");
        Message localMemoryMessage = Message.obtain();
        localMemoryMessage.what = 0x3;
        localMemoryMessage.arg1 = this.tunnelId;
        sendThroughTunnel(localMemoryMessage);
    }

    public void onRemoteEvent(int msgFrom, int msgData) {
    }

    public void onRemoteCommand(int msgData) {
    }

    public void restartService(String serviceName){
        requestServiceRestart(serviceName);
    }

    final void sendThroughTunnel(Message localMessage) {
        try {
            // The lock serializes sends from different threads onto the one remote Messenger. A
            // failed send is logged and never reaches the caller.
            synchronized (this.lock) {
                this.remoteMessenger.send(localMessage);
            }
        } catch (Throwable e) {
            LogUtils.logWarning("IWPtnnl", "fail to send through tunnel", e);
        }
    }

    private void requestServiceRestart(String expectedPendingServiceClass) {
        LogUtils.logDebug("IWPtnnl", "request service restart. startService:" + expectedPendingServiceClass);
        Bundle localBundle = new Bundle();
        // A null class name becomes an empty string, so the Bundle always holds a String under
        // this key.
        if (expectedPendingServiceClass == null) {
            expectedPendingServiceClass = "";
        }
        localBundle.putString("IWP_SERVICE", expectedPendingServiceClass);
        Message localMessage = Message.obtain();
        localMessage.what = 0x4;
        localMessage.arg1 = this.tunnelId;
        localMessage.setData(localBundle);
        sendThroughTunnel(localMessage);
    }
}
