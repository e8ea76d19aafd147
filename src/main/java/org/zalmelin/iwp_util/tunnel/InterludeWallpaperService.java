/*
 * Proxies wallpaper binding to a second wallpaper service in the same package, whose class comes
 * from a stored class name or the default from getDefaultServiceClass. onBind counts bindings,
 * binds that backing service once, and hands each client a binder whose attach calls are queued to
 * a single CommandProcessor thread. That thread forwards each attach, wraps the returned engine so
 * the client's calls reach it, and handles connect, disconnect, screen-off memory checks and
 * restart requests. All parts share one ServiceState, whose attach queue, counters and connection
 * change under its lock. A HandlerThread Messenger passed to the backing service lets it report
 * back, and queued restart reports go out through the remote Messenger it returns.
 */
package org.zalmelin.iwp_util.tunnel;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Display;
import android.view.MotionEvent;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import mobi.zalmelin.common_module.utils.LWProvider;
import mobi.zalmelin.common_module.utils.LogUtils;

import org.zalmelin.iwp_util.async.CircularBuffer;
import org.zalmelin.iwp_util.async.IntentReceiver;
import org.zalmelin.iwp_util.async.ManagedQueue;
import org.zalmelin.iwp_util.async.MessageQueue;
import org.zalmelin.iwp_util.async.MessageQueue.QueuedMessage;
import org.zalmelin.iwp_util.async.ReflectHelper;
import org.zalmelin.iwp_util.async.WorkerThread;
import org.zalmelin.iwp_util.interlude.InterludeWallpaper;

import wallpaper.ipc.IWallpaperConnection;
import wallpaper.ipc.IWallpaperEngine;
import wallpaper.ipc.IWallpaperService;

public class InterludeWallpaperService extends Service {
    /**
     * Action of the {@link Intent} used to bind the wallpaper implementation.
     */
    public static final String SERVICE_INTERFACE = "android.service.wallpaper.WallpaperService";

    /**
     * Extra keys for the tunnel intent. MESSENGER_EXTRA carries the local Messenger and
     * STATE_EXTRA carries the ServiceState hash code, which the Messenger handler compares with
     * arg1 of messages 2 to 4.
     */
    private static final String MESSENGER_EXTRA = Messenger.class.getSimpleName();
    private static final String STATE_EXTRA = ServiceState.class.getCanonicalName();

    /**
     * onCreate casts this result to InterludeWallpaperService and stores it as state.service, so
     * any override must return an instance of it. Its class names the tunnel intent's action, and
     * its getDefaultServiceClass supplies the fallback backing class.
     */
    public Object getExportedServiceInstance() {
        return this;
    }

    /**
     * getServiceClass falls back to this only when state.serviceClass is null, which happens when
     * no stored class name could be loaded.
     */
    public Class getDefaultServiceClass() {
        return null;
    }

    public String getServiceClassFromPreference() {
        return null;
    }

    /**
     * State shared by the service, the worker, the binder stubs and the Messenger handler, which
     * may run on different threads. The attach queue, refCount, pendingAttachCount, attachReady
     * and connection change only while lock is held.
     */
    private static class ServiceState {
        Class serviceClass;
        private HandlerThread commandThread;
        private Handler commandHandler;
        private Messenger localMessenger;
        private InterludeWallpaperService service;
        /**
         * Number of live bindings. bindEngine raises it, and releaseBinding lowers it and unbinds
         * the backing service when it reaches zero.
         */
        private int refCount;
        /**
         * Raised by 1 by the first bind, then lowered by each AttachRequest and by the first
         * EngineOnlineCommand, and clamped at 0. While it is above 0, a connect does not replay
         * the queued attaches.
         */
        private int pendingAttachCount;
        private WallpaperServiceConnection connection;
        private IWallpaperService wallpaperService;
        private int bindFlags;
        private CommandProcessor worker;
        private Object lock;
        /**
         * The same reference is passed to the worker's constructor, and onDestroy stores a new
         * Throwable in it.
         */
        private AtomicReference<Throwable> lastError;
        /**
         * Feeds every command to the worker: AttachRequests from binder threads, connect and
         * disconnect events, screen-off and handler memory checks, and reset reports.
         */
        ManagedQueue commandQueue;
        /**
         * elapsedRealtime of the latest onServiceConnected; reset reports measure their elapsed
         * time from it.
         */
        private long connectedAt;
        /**
         * Set by handler message 2 and used by detachEngine to send queued reset reports to the
         * backing side.
         */
        Messenger remoteMessenger;
        /**
         * Holds only ResetReportCommands waiting to be reported. detachEngine drains it, and a
         * report stays queued if sending fails.
         */
        private MessageQueue messages;
        private IntentReceiver screenReceiver;
        /**
         * The attach requests that are currently live. EngineOnlineCommand replays them after a
         * reconnect, and EngineCallbacks.destroy removes them.
         */
        private CircularBuffer<AttachRequest> attachQueue;
        private Context context;
        /**
         * Process id of the caller of attachEngine, which is the backing service's process. It is
         * used for the memory read and for setReleasedPid.
         */
        private Integer pid;
        /**
         * Set during a reset or a disconnect check once no first attach is pending. Together with
         * pendingAttachCount of 0, it lets EngineOnlineCommand re-attach every queued request to
         * the new connection.
         */
        private boolean attachReady;
    }

    /**
     * Receiving side of requestTunnel. When both extras are present, it initializes the endpoint
     * with the looper, the sender's Messenger and the state hash code (0 when the int extra is
     * absent). Otherwise it returns null.
     */
    public static TunnelEndpoint establishTunnel(TunnelEndpoint endpoint, Looper persistentLooper,
                                                 Intent intent, Object payload) {
        // The else pairs with the if, not with the try. A missing extra therefore yields null,
        // while an exception from initialize is swallowed and the endpoint is still returned.
        if (intent.hasExtra(MESSENGER_EXTRA) && intent.hasExtra(STATE_EXTRA)) try {
            endpoint.initialize(persistentLooper,
                    (Messenger) intent.getParcelableExtra(MESSENGER_EXTRA),
                    intent.getIntExtra(STATE_EXTRA, 0), payload);
        } catch (Throwable ignored) {
        }
        else endpoint = null;
        return endpoint;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Reads the two Context bind constants by reflection. If the class lookup or a field read
        // fails, that flag field stays null and is left out of bindFlags.
        ReflectHelper reflectHelper = new ReflectHelper(null, null);

        {
            // This local hides the field only inside the block; the checks at 140 and 144 read the
            // fields assigned below.
            Integer showingUiFlag = null;
            Class c = null;
            try {
                c = reflectHelper.findClass("android.content.Context");
            } catch (Throwable ignored) {
            }

            try {
                showingUiFlag = (Integer) ReflectHelper.getFieldValue(c, "BIND_SHOWING_UI", null);
                this.showingUiFlag = showingUiFlag;
            } catch (Throwable ignored) {
            }

            try {
                Integer foregroundFlag =
                        (Integer) ReflectHelper.getFieldValue(c, "BIND_FOREGROUND_SERVICE_WHILE_AWAKE", null);
                this.foregroundFlag = foregroundFlag;
            } catch (Throwable ignored) {
            }
        }
        this.state = new ServiceState();
        state.lock = new Object();
        state.context = getApplicationContext();
        state.service = (InterludeWallpaperService) getExportedServiceInstance();
        // BIND_AUTO_CREATE is always set. Each optional flag is ORed in only when its reflective
        // read succeeded.
        state.bindFlags = Context.BIND_AUTO_CREATE;
        if (showingUiFlag != null) {
            state.bindFlags |= showingUiFlag;
        }

        if (foregroundFlag != null) {
            state.bindFlags |= foregroundFlag;
        }
        state.attachQueue = new CircularBuffer<>();
        state.messages = new MessageQueue("IWPprSrvice");
        state.lastError = new AtomicReference<>();
        state.commandQueue = new ManagedQueue("IWPprSrvice");
        // The queue keeps a reference to this worker. The worker is started only in
        // onServiceConnected, when its state reads 0.
        state.worker = new CommandProcessor(1, state, "IWPprSrvice");

        state.commandQueue.worker.set(state.worker);

        LogUtils.logDebug("IWPprSrvice", "inited");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start request only stops this start id again and logs a warning. The service therefore
        // stays alive only through its bindings.
        int result = super.onStartCommand(intent, flags, startId);
        Throwable e = null;
        try {
            stopSelfResult(startId);
        } catch (Throwable ex) {
            e = ex;
        }

        LogUtils.logWarning("IWPprSrvice", "service triggered (startService)", e);

        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public final IBinder onBind(Intent intent) {
        // With no stored id, a first bind records the launch mode and InterludeWallpaper as the
        // default class name, before bindEngine reads that name back through
        // getDefaultServiceClass.
        String id = LWProvider.getIwpId(this);
        LogUtils.logInfo("IWPprSrvice", "[onBind]iwp_id:" + id);
        if (TextUtils.isEmpty(id)) {
            LWProvider.setLaunchMode(this, "IWP_LAUNCH");
            LWProvider.setDefaultServiceClass(this, InterludeWallpaper.class.getCanonicalName());
        }
        return bindEngine();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Each onUnbind lowers refCount here. super.onUnbind returns false, so no onRebind
        // callback is requested.
        return releaseBinding(intent);
    }

    @Override
    public void onDestroy() {

        // Unregisters the screen-off receiver from the context it was registered with. A failure
        // is logged under the receiver's name, and the context is cleared either way.
        if (state.screenReceiver != null) {
            IntentReceiver receiver = state.screenReceiver;
            String error;
            Throwable e;
            if (receiver.context != null) {
                try {
                    receiver.context.unregisterReceiver(receiver);
                    error = null;
                    e = null;
                } catch (Throwable ex) {
                    e = ex;
                    error = "unable to release receiver";
                }
                receiver.context = null;
            } else {
                error = null;
                e = null;
            }
            if (error != null) {
                LogUtils.logError(receiver.getName(), error, e);
            }
            state.screenReceiver = null;
        }

        // Under the lock, this empties the attach queue until remove(0) returns null and drops the
        // backing binding, so no worker step sees half-torn state.
        synchronized (state.lock) {
            while (state.attachQueue.remove(0) != null) ;
            unbindIwpService(state);
        }
        state.remoteMessenger = null;
        super.onDestroy();
        // This is the AtomicReference given to the worker's constructor.
        state.lastError.set(new Throwable());
        // Quitting the HandlerThread stops the Messenger handler. bindEngine creates a new thread
        // only when commandThread is null.
        if (state.commandThread != null) {
            state.commandThread.quit();
            state.commandThread = null;
        }
        state.localMessenger = null;
        state.commandHandler = null;
    }


    @Override
    protected void dump(FileDescriptor fd, PrintWriter out, String[] args) {
        // Prints only this service's identity; no state is dumped.
        out.print("State of wallpaper ");
        out.print(this);
        out.println(":");
    }

    /**
     * Single worker that runs every queued command in order, so attaches, resets and reconnects
     * never overlap.
     */
    private static final class CommandProcessor extends WorkerThread {
        private ServiceState state;

        CommandProcessor(Integer policy, ServiceState state, String name) {
            super(policy, state.lastError, name);
            this.state = state;
        }

        /**
         * Drains commandQueue until advance returns null, and returns true if at least one command
         * ran. The restarted flag lets only the first ResetReportCommand in a drain act. The
         * reported flag skips memory and disconnect checks once a reset has run or been queued in
         * the same drain. A reset queued by those checks is still handled in the same drain,
         * because the loop keeps advancing.
         */
        @Override
        public final boolean hasWork() {

            int restarted;
            int reported;
            int i;
            boolean processed = false;
            MessageQueue.QueuedMessage command = state.commandQueue.advance();
            restarted = 0;
            reported = 0;
            while (command != null) {
                if (command instanceof AttachRequest) {
                    AttachRequest request = (AttachRequest) command;

                    // The new node links between the current last node (head.prev) and head. The
                    // old last node's next and head's prev then point to it, which makes it the
                    // new tail.
                    synchronized (state.lock) {
                        // append the request at the tail of the circular list
                        CircularBuffer<AttachRequest> attachQueue = state.attachQueue;
                        CircularBuffer.BufferNode node = new CircularBuffer.BufferNode();
                        CircularBuffer.BufferNode head = attachQueue.head.get();
                        node.prev.set(head.prev.get());
                        node.next.set(head);
                        node.value.set(request);
                        head.prev.get().next.set(node);
                        head.prev.set(node);
                        attachQueue.size += 1L;
                        // Each attach lowers the pending count for the first connection; the clamp
                        // keeps it from going negative.
                        --state.pendingAttachCount;
                        if (state.pendingAttachCount < 0) state.pendingAttachCount = 0;
                    }

                    // One stub per request. The backing service calls it with its engine, and it
                    // wraps that engine for the client's connection.
                    request.stub = new EngineCallbackStub(state, request);
                    AttachRequest cbwrapper = request;
                    Throwable attachError;

                    // up to 5 attempts, 3 seconds apart
                    int remind = 5;
                    // Up to 5 attach attempts, with 3 s pauses between them. A null
                    // wallpaperService also fails with an exception and counts as an attempt. For
                    // example, if every attempt fails, remind goes 4, 3, 2, 1 with a sleep after
                    // each failure, then 0 logs the failure and ends the loop after about 12 s.
                    do {
                        try {
                            state.wallpaperService.attach(cbwrapper.stub, cbwrapper.windowToken,
                                    cbwrapper.windowType, cbwrapper.isPreview, cbwrapper.reqWidth, cbwrapper.reqHeight,
                                    cbwrapper.rect);
                            attachError = null;
                        } catch (Throwable ex) {
                            attachError = ex;
                        }

                        if (attachError != null) {
                            --remind;
                            if (remind > 0) try {
                                //noinspection BusyWait
                                Thread.sleep(3000);
                            } catch (Throwable ignored) {
                            } else {
                                LogUtils.logWarning(this.getName(), "fail to attach "
                                        + cbwrapper.connection, attachError);
                                attachError = null;
                            }
                        }
                    } while (attachError != null);

                    // The release runs whether the attach succeeded or not, so the client's
                    // blocked attach call in WallpaperSessionBinder always returns.
                    try {
                        request.attached.release();
                    } catch (Throwable ignored) {
                    }

                    LogUtils.logDebug(this.getName(), "IWP attach " + request.connection, attachError);

                } else if (command instanceof MessengerReadyCommand) {
                    // Runs on each connect, before EngineOnlineCommand, so the backing service
                    // gets this side's Messenger.
                    requestTunnel(state);
                    LogUtils.logDebug(this.getName(), "IWP messenger");

                } else if (command instanceof ResetReportCommand) {
                    // Records the released pid, then destroys every live engine and drops its
                    // reference, while keeping the requests, their stubs and their callbacks for
                    // the reconnect. attachReady is computed before unbinding, so the rebind's
                    // EngineOnlineCommand replays the attaches.
                    if (restarted == 0) {
                        if (state.pid != null) {
                            LWProvider.setReleasedPid(state.context,
                                    state.pid.toString());
                        }
                        synchronized (state.lock) {
                            state.attachReady = state.pendingAttachCount <= 0;

                            AttachRequest restarting = null;
                            for (i = 0; i < state.attachQueue.size;) {
                                restarting = state.attachQueue.get(i);
                                try {
                                    restarting.engine.destroy();
                                } catch (Throwable ignored) {
                                }

                                restarting.engine = null;
                                i++;
                            }
                            unbindIwpService(state);
                        }
                        LogUtils.logDebug(this.getName(), "IWP part stopped");
                        synchronized (state.lock) {

                            // If no connection exists after the unbind, the report is parked in
                            // messages for detachEngine. The rebind uses delta 0, so
                            // pendingAttachCount is not raised and the replay is not blocked. If
                            // the bind fails, connection stays null.
                            if (state.connection == null) {
                                state.messages.enqueue(command);
                                bindIwpService(state, 0);
                            }
                        }

                        LogUtils.logDebug(this.getName(), "IWP part restart");
                        restarted = 1;
                        reported = 1;
                    }
                } else if (command instanceof EngineOnlineCommand) {
                    synchronized (state.lock) {

                        // After a reset or disconnect with no pending first attach, every queued
                        // request is attached again with its existing stub. The stub's
                        // attachEngine then sees existing callbacks and replays the old state
                        // instead of telling the client.
                        if (state.pendingAttachCount <= 0 && state.attachReady) {
                            for (i = 0; i < state.attachQueue.size; ) {
                                AttachRequest req = state.attachQueue.get(i);
                                try {
                                    state.wallpaperService
                                            .attach(req.stub, req.windowToken, req.windowType,
                                                    req.isPreview, req.reqWidth,
                                                    req.reqHeight, req.rect);
                                } catch (Throwable ex) {
                                    LogUtils.logError(this.getName(), "IWP engine online failure", ex);
                                }
                                i++;
                            }
                            LogUtils.logDebug(this.getName(), "IWP connection re-established + " + state.attachQueue.size + "*attach");
                        } else {
                            // First connection: this only lowers the pending count. For example,
                            // the first bind sets it to 1, a client attach lowers it to 0, and
                            // this step clamps -1 back to 0.
                            state.pendingAttachCount -= 1;
                            if (state.pendingAttachCount < 0) {
                                state.pendingAttachCount = 0;
                            }
                            LogUtils.logDebug(this.getName(), "IWP connection established");
                        }
                    }
                } else if (command instanceof MemoryCheckCommand) {
                    // The value is private dirty memory, in kB, of the backing process. Only a
                    // reading above 200000 goes on to the screen check. For example, 250000 with
                    // the display off queues a kind 1 reset, while 150000 never queries the
                    // display.
                    if (reported == 0) {
                        boolean screenOff;
                        long used;
                        if (state.pid != null) {
                            used = readMemoryUsage(state.context, state.pid);
                            screenOff = used > 200000;
                        } else {
                            used = 0;
                            screenOff = false;
                        }

                        if (screenOff) {
                            boolean malfunctioning;
                            // On API 20 and later this reads the state of the first display. If
                            // that fails, or on older versions, PowerManager.isScreenOn decides.
                            if (Build.VERSION.SDK_INT >= 20) {
                                try {
                                    DisplayManager dm = (DisplayManager) state.context.getSystemService(
                                            Context.DISPLAY_SERVICE);
                                    screenOff = (dm.getDisplays()[0].getState() ==
                                            Display.STATE_OFF);
                                    malfunctioning = false;
                                } catch (Throwable ignored) {
                                    malfunctioning = true;
                                }
                            } else malfunctioning = true;

                            if (malfunctioning) {
                                try {
                                    screenOff = !((PowerManager)
                                            state.context.getSystemService(
                                                    Context.POWER_SERVICE)).isScreenOn();
                                } catch (Throwable ignored) {
                                }
                            }

                            if (!screenOff) {
                                LogUtils.logDebug(this.getName(), "IWP memory check stopped (screen on): " + used);
                            }
                        }

                        // The reset carries the memory reading and the time since connect, and it
                        // is picked up later in this same drain.
                        if (screenOff) {
                            ResetReportCommand resetInfo = new ResetReportCommand();
                            resetInfo.kind = 1;
                            resetInfo.elapsed = SystemClock.elapsedRealtime() - state.connectedAt;
                            resetInfo.memory = used;
                            state.commandQueue.enqueue(resetInfo);
                            LogUtils.logDebug(this.getName(), "IWP memory check: " + used);
                            reported = 1;
                        }
                    }

                } else if (command instanceof ServiceDisconnectedCommand) {
                    if (reported == 0) {
                        try {
                            // The 3 s pause gives a reconnect time to arrive. If
                            // onServiceConnected sets wallpaperService again, or nothing is
                            // attached, no reset is queued.
                            Thread.sleep(3000);
                        } catch (Throwable ignored) {
                        }
                        boolean stillDisconnected;
                        synchronized (state.lock) {
                            state.attachReady = state.pendingAttachCount <= 0;
                            stillDisconnected = state.attachQueue.size > 0 &&
                                    state.wallpaperService == null;
                        }

                        if (stillDisconnected) {
                            ResetReportCommand resetInfo = new ResetReportCommand();
                            resetInfo.kind = 2;
                            resetInfo.elapsed = SystemClock.elapsedRealtime() - state.connectedAt;
                            state.commandQueue.enqueue(resetInfo);
                            reported = 1;
                        }
                    }
                }

                command = this.state.commandQueue.advance();
                processed = true;
            }
            LogUtils.logDebug(this.getName(), "end of IWP command processing");

            return processed;
        }


        @Override
        public final void onStop() {
            LogUtils.logDebug(this.getName(), "IWP command queue empty");
        }
    }

    /**
     * Command for one client attach. It carries the client's arguments and connection, a semaphore
     * the blocked caller waits on, and, once attached, the stub, callbacks and backing engine.
     */
    private static final class AttachRequest extends MessageQueue.QueuedMessage {
        Semaphore attached;
        IWallpaperConnection connection;
        IWallpaperEngine engine;
        EngineCallbacks callbacks;
        EngineCallbackStub stub;
        IBinder windowToken;
        int windowType;
        boolean isPreview;
        int reqWidth;
        int reqHeight;
        Rect rect;

        @Override
        public final QueuedMessage copyTo(QueuedMessage shell) {
            AttachRequest target = (AttachRequest) shell;

            if (target == null) target = new AttachRequest();

            target.connection = this.connection;
            target.windowToken = this.windowToken;
            target.windowType = this.windowType;
            target.isPreview = this.isPreview;
            target.reqWidth = this.reqWidth;
            target.reqHeight = this.reqHeight;
            target.rect = this.rect;
            target.attached = this.attached;
            target.callbacks = this.callbacks;
            target.stub = this.stub;
            target.engine = this.engine;
            return super.copyTo(target);
        }
    }

    /**
     * Engine handed to the client connection. Each call stores the latest size, frame or
     * visibility and forwards it to the current backing engine, logging any failure. attachEngine
     * replays the stored values when the backing engine is replaced, and after destroy clears
     * request every call becomes a no-op.
     */
    private static final class EngineCallbacks extends IWallpaperEngine.Stub {
        private ServiceState state;
        Rect padding;
        Integer width;
        Integer height;
        Boolean visible;
        AttachRequest request;

        private EngineCallbacks(ServiceState state, AttachRequest request) {
            this.state = state;
            this.request = request;
        }

        @Override
        public final void setDimensions(int width, int height) {
            this.width = width;
            this.height = height;
            AttachRequest cbwrapper = request;
            if (cbwrapper != null) {
                Throwable e = null;
                try {
                    cbwrapper.engine.setDimensions(width, height);
                } catch (Throwable ex) {
                    e = ex;
                }

                LogUtils.logDebug("IWPprSrvice", "Wallpaper w:" + width + ", h:" + height, e);
            }
        }

        @Override
        public final void setFrame(Rect padding) {
            // The padding is copied, so later changes to the caller's Rect do not alter what is
            // stored for replay.
            this.padding = new Rect(padding);
            AttachRequest cbwrapper = request;
            if (cbwrapper != null) {

                Throwable e = null;
                try {
                    cbwrapper.engine.setFrame(this.padding);
                } catch (Throwable ex) {
                    e = ex;
                }

                LogUtils.logDebug("IWPprSrvice", "Wallpaper padding", e);
            }
        }

        @Override
        public final void setVisible(boolean visible) {
            this.visible = visible;
            AttachRequest cbwrapper = request;
            if (cbwrapper != null) {

                Throwable e = null;
                try {
                    cbwrapper.engine.setVisible(visible);
                } catch (Throwable ex) {
                    e = ex;
                }

                LogUtils.logDebug("IWPprSrvice", "Wallpaper visible: " + visible, e);
            }
        }

        @Override
        public final void dispatchTouch(MotionEvent event) {

            AttachRequest cbwrapper = request;
            if (cbwrapper != null) {

                Throwable e = null;
                try {
                    // A copy of the event is forwarded.
                    cbwrapper.engine.dispatchTouch(MotionEvent.obtain(event));
                } catch (Throwable ex) {
                    e = ex;
                }

                LogUtils.logDebug("IWPprSrvice", "Wallpaper event: " + event, e);
            }
        }

        @Override
        public final void sendCommand(String key, int a, int b, int c, Bundle data) {

            AttachRequest cbwrapper = request;
            if (cbwrapper != null) {

                Throwable e = null;
                try {
                    // A given Bundle is copied before forwarding; a command without extras keeps null.
                    cbwrapper.engine.sendCommand(key, a, b, c, data != null ? new Bundle(data) : null);
                } catch (Throwable ex) {
                    e = ex;
                }

                LogUtils.logDebug("IWPprSrvice", "Wallpaper command: " + key, e);
            }
        }

        /**
         * Clears callbacks, so a later attachEngine for this request would build new ones, and
         * destroys the backing engine. It then removes the request from attachQueue. Setting i to
         * the size ends the loop after the match, and detached is true only when the queue is
         * empty afterwards. For example, a queue of 1 logs "destroy", while a queue of 2 logs
         * "release partial".
         */
        @Override
        public final void destroy() {

            AttachRequest cbwrapper = request;
            if (cbwrapper != null) {
                cbwrapper.callbacks = null;
                boolean detached;
                Throwable e = null;
                if (cbwrapper.engine != null) {
                    try {
                        cbwrapper.engine.destroy();
                    } catch (Throwable ex) {
                        e = ex;
                    }
                }

                synchronized (state.lock) {
                    detached = false;
                    for (int i = 0; i < state.attachQueue.size; ++i) {
                        cbwrapper = state.attachQueue.get(i);
                        if (cbwrapper == request) {
                            state.attachQueue.remove(i);
                            i = (int) state.attachQueue.size;
                            detached = i == 0;
                        }
                    }

                }

                request = null;
                if (detached) {
                    LogUtils.logDebug("IWPprSrvice", "Wallpaper destroy " + cbwrapper.connection, e);
                } else {
                    LogUtils.logDebug("IWPprSrvice", "Wallpaper release partial " + cbwrapper.connection, e);
                }
            }
        }
    }

    /**
     * Queued on every connect. The worker either counts down the first attach or replays every
     * queued attach.
     */
    private static final class EngineOnlineCommand extends MessageQueue.QueuedMessage {

        @Override
        public final QueuedMessage copyTo(QueuedMessage shell) {
            EngineOnlineCommand target = (EngineOnlineCommand) shell;
            if (target == null) target = new EngineOnlineCommand();

            return super.copyTo(target);
        }
    }

    /**
     * Queued on every connect so the worker calls requestTunnel.
     */
    private static final class MessengerReadyCommand extends MessageQueue.QueuedMessage {

        @Override
        public final QueuedMessage copyTo(QueuedMessage shell) {
            MessengerReadyCommand target = (MessengerReadyCommand) shell;
            if (target == null) target = new MessengerReadyCommand();

            return super.copyTo(target);
        }
    }

    /**
     * Reset command and report. kind 0 comes from handler message 4, kind 1 from the memory check,
     * and kind 2 from a lasting disconnect. memory is in kB and elapsed is in ms since connect.
     */
    private static final class ResetReportCommand extends MessageQueue.QueuedMessage {
        int kind;
        long memory;
        long elapsed;

        @Override
        public final QueuedMessage copyTo(QueuedMessage shell) {
            ResetReportCommand target = (ResetReportCommand) shell;
            if (target == null) target = new ResetReportCommand();

            target.kind = this.kind;
            target.elapsed = this.elapsed;
            target.memory = this.memory;
            return super.copyTo(target);
        }
    }

    /**
     * Queued when the backing service disconnects. The worker checks again after 3 s.
     */
    private static final class ServiceDisconnectedCommand extends MessageQueue.QueuedMessage {
        @Override
        public final QueuedMessage copyTo(QueuedMessage shell) {
            ServiceDisconnectedCommand target = (ServiceDisconnectedCommand) shell;
            if (target == null) target = new ServiceDisconnectedCommand();

            return super.copyTo(target);
        }
    }

    /**
     * Queued on screen off and by handler message 3. It asks the worker to compare the backing
     * process's memory with the limit.
     */
    private static final class MemoryCheckCommand extends MessageQueue.QueuedMessage {

        @Override
        public final QueuedMessage copyTo(QueuedMessage shell) {
            MemoryCheckCommand target = (MemoryCheckCommand) shell;
            if (target == null) target = new MemoryCheckCommand();

            return super.copyTo(target);
        }
    }

    /**
     * Connection object passed to the backing service for one request. It relays engine setup,
     * show and file calls to the client's connection, and it is where queued reset reports are
     * sent out.
     */
    private static final class EngineCallbackStub extends IWallpaperConnection.Stub {
        private ServiceState state;
        private AttachRequest request;
        private boolean skipNextShow;

        private EngineCallbackStub(ServiceState state, AttachRequest request) {
            this.state = state;
            this.request = request;
        }

        @Override
        public final void attachEngine(IWallpaperEngine engine) {
            // The pid is stored before the null checks, so it is recorded even if the request or
            // engine is null.
            LogUtils.logDebug("IWPprSrvice", "IWP(" + Binder.getCallingPid() + ") setup engine");

            state.pid = Binder.getCallingPid();
            AttachRequest cbwrapper = request;
            if (cbwrapper == null || engine == null) return;
            cbwrapper.engine = engine;

            EngineCallbacks cb;
            boolean wantConnect = false;
            cb = cbwrapper.callbacks;
            // With no callbacks yet, this is the first engine for the request, and the client
            // receives new EngineCallbacks. Existing callbacks mean the engine was replaced after
            // a reset: the stored size, frame and visibility are replayed and the client is not
            // told.
            if (cb == null) {
                wantConnect = true;
                cbwrapper.callbacks = new EngineCallbacks(state, cbwrapper);
            }

            Throwable e = null;
            if (!wantConnect) {
                // engine replaced: replay the last known state to it
                skipNextShow = true;
                AttachRequest target = cb.request;

                if (target != null) {
                    if (cb.width != null && cb.height != null)
                        try {
                            target.engine.setDimensions(cb.width, cb.height);
                        } catch (Throwable ignored) {
                        }

                    if (cb.padding != null)
                        try {
                            target.engine.setFrame(cb.padding);
                        } catch (Throwable ignored) {
                        }

                    if (cb.visible != null)
                        try {
                            target.engine.setVisible(cb.visible);
                        } catch (Throwable ignored) {
                        }
                }

                LogUtils.logDebug("IWPprSrvice", "IWP re-setup engine");
                return;
            }

            try {
                cbwrapper.connection.attachEngine(cbwrapper.callbacks);
            } catch (Throwable ex) {
                e = ex;
            }
            LogUtils.logDebug("IWPprSrvice", "IWP engine online " + cbwrapper.connection, e);
        }

        @Override
        public final void detachEngine(IWallpaperEngine engine) {
            // Forwards to the client unless a re-setup just set skipNextShow, which consumes one
            // call. It then drains the queued reset reports.
            LogUtils.logDebug("IWPprSrvice", "IWP engine show begin");
            AttachRequest cbwrapper = request;
            if (cbwrapper != null && engine != null) {
                if (!skipNextShow) {
                    Throwable e = null;
                    try {
                        cbwrapper.connection.detachEngine(cbwrapper.callbacks);
                    } catch (Throwable ex) {
                        e = ex;
                    }
                    LogUtils.logDebug("IWPprSrvice", "IWP engine show end", e);
                } else skipNextShow = false;
            }

            // Only ResetReportCommands are put into messages, so the cast holds. kind 1 sends what
            // 5 and kind 2 sends what 6, with arg1 as seconds and arg2 as memory. For example,
            // elapsed 125000 ms with memory 250000 sends arg1 125 and arg2 250000. kind 0 sends
            // nothing and is simply dropped. A failed send, including a null remote Messenger,
            // ends the loop and leaves that report queued.
            ResetReportCommand resetInfo = (ResetReportCommand) state.messages.peek();
            while (resetInfo != null) {
                int rt = 0;
                Message msg = null;
                switch (resetInfo.kind) {
                    case 1:
                        rt = 5;
                        break;
                    case 2:
                        rt = 6;
                        break;
                }

                if (rt > 0) {
                    msg = Message.obtain();
                    msg.what = rt;
                    msg.arg1 = (int) (resetInfo.elapsed / 1000);
                    msg.arg2 = (int) resetInfo.memory;
                    try {
                        state.remoteMessenger.send(msg);
                        msg = null;
                    } catch (Throwable ignored) {
                        resetInfo = null;
                    }
                }

                if (msg == null) {
                    state.messages.advance();
                    resetInfo = (ResetReportCommand) state.messages.peek();
                }

                LogUtils.logDebug("IWPprSrvice", "report silent reset " + "resetInfo:" + (resetInfo == null ? "null" : resetInfo.kind));
            }
        }

        @Override
        public final ParcelFileDescriptor openFile(String s) {
            LogUtils.logDebug("IWPprSrvice", "IWP update content begin");
            Throwable e = null;
            AttachRequest cbwrapper = request;

            if (cbwrapper != null) {
                ParcelFileDescriptor descriptor = null;
                try {
                    // The file opened by the client connection is returned to the backing engine,
                    // or null if that call fails.
                    descriptor = cbwrapper.connection.openFile(s);
                } catch (Throwable ex) {
                    e = ex;
                }
                LogUtils.logDebug("IWPprSrvice", "IWP update content end", e);

                // The file the client connection opened goes back to the engine.
                return descriptor;
            }

            return null;
        }
    }

    /**
     * Registers for the given actions with the state context and handler. It must be built after
     * commandHandler exists, which bindEngine guarantees by creating the handler first.
     */
    private static final class ScreenOffReceiver extends IntentReceiver {
        private ServiceState state;

        private ScreenOffReceiver(ServiceState state, String[] intents) {
            super(state.context, intents, state.commandHandler);
            this.state = state;
        }

        @Override
        public final void onIntent(Intent intent) {
            // Each screen-off queues a memory check. Unlike handler message 3, this path has no 30
            // s throttle.
            if (TextUtils.equals(Intent.ACTION_SCREEN_OFF, intent.getAction())) {
                MemoryCheckCommand mcc = new MemoryCheckCommand();
                state.commandQueue.enqueue(mcc);
            }
        }
    }

    private IBinder bindEngine() {
        // Reloads serviceClass from the stored default name on every bind; an unknown name leaves
        // it null.
        synchronized (state.lock) {
            state.serviceClass = null;
            String defaultServiceClassName = LWProvider.getDefaultServiceClass(state.context);
            if (!TextUtils.isEmpty(defaultServiceClassName)) {
                try {
                    Class defaultServiceClass = Class.forName(defaultServiceClassName);
                    state.serviceClass = defaultServiceClass;
                } catch (ClassNotFoundException ignored) {
                }
            }
            state.refCount += 1;


            // Only the first live binding creates the Messenger thread and the screen receiver,
            // and binds the backing service with a pending attach of 1. Later binds reuse the
            // connection, but each still gets its own session binder.
            if (state.connection == null) {
                if (state.commandThread == null) {

                    state.commandThread = new HandlerThread("Messenger");
                    state.commandThread.start();

                    state.commandHandler =
                            new Handler(state.commandThread.getLooper()) {
                                // This field hides the outer state. It is null until message 1
                                // arrives, and messages 2 to 4 are accepted only when arg1 equals
                                // its hash code.
                                private ServiceState state;
                                private long lastMemoryCheck;

                                @Override
                                public final void handleMessage(Message msg) {
                                    LogUtils.logDebug("IWPprSrvice", "tunnel receive " + msg.what);

                                    switch (msg.what) {
                                        case 1:
                                            if (state == null) {
                                                state = (ServiceState) msg.obj;
                                            }
                                            break;
                                        case 2:
                                            if (msg.arg1 == state.hashCode()) {
                                                try {
                                                    state.remoteMessenger = (Messenger) msg.obj;
                                                } catch (Throwable ignored) {
                                                }
                                            }
                                            break;
                                        case 3:
                                            if (msg.arg1 == state.hashCode()) {
                                                long now = SystemClock.elapsedRealtime();
                                                // Memory checks from message 3 are throttled to one
                                                // per 30 s. For example, requests at 40000 ms and
                                                // 60000 ms after a check at 35000 ms are ignored,
                                                // and one at 66000 ms is queued.
                                                if (now - lastMemoryCheck > 30000L) {
                                                    MemoryCheckCommand mcc = new MemoryCheckCommand();
                                                    state.commandQueue.enqueue(mcc);

                                                    lastMemoryCheck = now;

                                                    LogUtils.logDebug("IWPprSrvice", "memory check");
                                                }
                                            }
                                            break;
                                        case 4:
                                            if (msg.arg1 == state.hashCode()) {
                                                // The optional class name under IWP_SERVICE replaces
                                                // serviceClass for the rebind. The kind 0 reset is
                                                // then queued even when the name is empty or
                                                // unknown.
                                                String className = (String) msg.getData().get("IWP_SERVICE");
                                                StringBuilder logTrace = new StringBuilder();
                                                logTrace.append("[restart]service class:" + className);

                                                try {
                                                    if (!TextUtils.isEmpty(className)) {
                                                        state.serviceClass = Class.forName(className);
                                                        logTrace.append(" load service class:" + state.serviceClass);
                                                    }
                                                } catch (ClassNotFoundException e) {
                                                    e.printStackTrace();
                                                }

                                                ResetReportCommand rrc = new ResetReportCommand();
                                                rrc.kind = 0;
                                                state.commandQueue.enqueue(rrc);

                                                LogUtils.logDebug("IWPprSrvice", logTrace.toString());
                                            }
                                            break;
                                    }
                                }
                            };

                    state.localMessenger = new Messenger(state.commandHandler);

                    // Message 1 is sent before the Messenger is given out by requestTunnel, so the
                    // handler's state is set before any message 2 to 4 can arrive.
                    Message firstMsg = state.commandHandler
                            .obtainMessage(1, state);
                    state.commandHandler.sendMessage(firstMsg);
                }

                if (state.screenReceiver == null) {
                    String[] useIntents = {Intent.ACTION_SCREEN_OFF};
                    try {
                        state.screenReceiver = new ScreenOffReceiver(state, useIntents);
                    } catch (Throwable ignored) {
                    }
                }

                // A failed bind leaves connection null. The next bindEngine, or a reset, tries
                // again.
                bindIwpService(state, 1);
            } else {
                LogUtils.logDebug("IWPprSrvice", "reuse IWP binding");
            }

            return new WallpaperSessionBinder(state);
        }
    }

    /**
     * Lowers the binding count and unbinds the backing service once no binding remains, clamping
     * the count at 0. The receiver and Messenger thread remain until onDestroy.
     */
    private boolean releaseBinding(Intent intent) {
        synchronized (state.lock) {
            state.refCount -= 1;


            if (state.refCount <= 0) {
                unbindIwpService(state);
                state.refCount = 0;
            }
        }

        LogUtils.logDebug("IWPprSrvice", "stop IWP binding");

        return super.onUnbind(intent);
    }

    /**
     * Binder returned from onBind. attach runs on a binder thread and blocks until the worker has
     * forwarded the request, which first requires the worker to have started on connect.
     */
    private static final class WallpaperSessionBinder extends IWallpaperService.Stub {
        private ServiceState state;

        private WallpaperSessionBinder(ServiceState state) {
            this.state = state;
        }

        @Override
        public final void attach(IWallpaperConnection connection, IBinder windowToken, int windowType,
                           boolean isPreview, int reqWidth, int reqHeight, Rect padding) {
            AttachRequest cbwrapper = new AttachRequest();
            cbwrapper.connection = connection;
            cbwrapper.windowToken = windowToken;
            cbwrapper.windowType = windowType;
            cbwrapper.isPreview = isPreview;
            cbwrapper.reqWidth = reqWidth;
            cbwrapper.reqHeight = reqHeight;
            // The padding is copied so the queued request is not affected by the caller's Rect.
            cbwrapper.rect = new Rect(padding);
            cbwrapper.attached = new Semaphore(0);
            state.commandQueue.enqueue(cbwrapper);

            LogUtils.logDebug("IWPprSrvice", "WallpaperService attach " + connection);

            // wait until the command thread has forwarded the attach
            try {
                // The worker releases the semaphore after the attach or after its 5 failed
                // attempts. An interrupt ends the wait early without an error.
                cbwrapper.attached.acquire();
            } catch (Throwable ignored) {
            }

            LogUtils.logDebug("IWPprSrvice", "WallpaperService attached " + connection);
        }
    }

    private static final class WallpaperServiceConnection implements ServiceConnection {
        private ServiceState state;

        private WallpaperServiceConnection(ServiceState state) {
            this.state = state;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.logDebug("IWPprSrvice", "IWP connected");

            state.wallpaperService = IWallpaperService.Stub.asInterface(service);
            state.connectedAt = SystemClock.elapsedRealtime();

            // The worker is started here on the first connect, so requests queued before it still
            // run, in order, afterwards.
            if (((WorkerThread) state.worker).state.get() == 0) {
                state.worker.startOnce();
            }

            // The order matters: the Messenger is handed over before the attach replay or
            // count-down runs.
            MessengerReadyCommand mrc = new MessengerReadyCommand();
            state.commandQueue.enqueue(mrc);

            EngineOnlineCommand eoc = new EngineOnlineCommand();
            state.commandQueue.enqueue(eoc);
        }


        @Override
        public final void onServiceDisconnected(ComponentName name) {
            LogUtils.logDebug("IWPprSrvice", "IWP disconnected");

            // Clearing the interface makes the worker's delayed check see the disconnect unless a
            // new onServiceConnected sets it again.
            state.wallpaperService = null;
            ServiceDisconnectedCommand sdc = new ServiceDisconnectedCommand();
            state.commandQueue.enqueue(sdc);
        }
    }

    /**
     * Starts the backing service class with this service's class name as action, passing the local
     * Messenger and the state hash code that establishTunnel reads. Returns the failure, or null.
     */
    private static Throwable requestTunnel(ServiceState state) {

        Intent intent = new Intent(state.service.getClass().getCanonicalName());
        intent.setPackage(state.context.getPackageName());
        intent.setClass(state.context, getServiceClass(state));
        intent.putExtra(MESSENGER_EXTRA, state.localMessenger);
        intent.putExtra(STATE_EXTRA, state.hashCode());

        Throwable ex = null;
        try {
            state.context.startService(intent);
        } catch (Throwable e) {
            ex = e;
            LogUtils.logWarning("IWPprSrvice", "unable to receive info.", ex);
        }
        return ex;
    }

    /**
     * Binds the backing class with the wallpaper action and adds pendingAttachDelta to the pending
     * count. The connection is stored before binding. On a false result or an exception, both the
     * connection and the count are rolled back. For example, delta 1 from bindEngine raises the
     * count from 0 to 1, and a failed bind returns it to 0.
     */
    private static
    boolean bindIwpService(ServiceState state, int pendingAttachDelta) {
        boolean result = false;

        Intent intent = new Intent(SERVICE_INTERFACE);
        intent.setPackage(state.context.getPackageName());
        Class wClz = getServiceClass(state);
        intent.setClass(state.context, wClz);

        state.connection = new WallpaperServiceConnection(state);
        state.pendingAttachCount += pendingAttachDelta;
        Throwable e = null;
        try {
            result = state.context.bindService(intent, state.connection, state.bindFlags);
        } catch (Throwable ex) {
            e = ex;
        }


        if (result) {
            LogUtils.logDebug("IWPprSrvice", "bind IWP success");
        } else {
            LogUtils.logWarning("IWPprSrvice", "bind IWP fail: " + intent, e);
        }

        if (!result) {
            state.connection = null;
            state.pendingAttachCount -= pendingAttachDelta;
        }

        LogUtils.logInfo("IWPprSrvice", "[bindIwpService_unsafe]load cls:" + wClz);
        return result;
    }

    /**
     * Uses the class loaded from a stored name, otherwise the exported service's default.
     */
    private static Class getServiceClass(ServiceState state) {
        Class wClz;
        if (state.serviceClass != null) {
            wClz = state.serviceClass;
        } else {
            wClz = state.service.getDefaultServiceClass();
        }
        return wClz;
    }

    /**
     * Clears connection even when unbindService throws, and returns that error or null. An
     * explicit unbind does not call onServiceDisconnected, so wallpaperService keeps its last
     * value until the next connect.
     */
    private static Throwable unbindIwpService(ServiceState state) {
        Throwable r = null;
        if (state.connection != null) {
            try {
                state.context.unbindService(state.connection);
            } catch (Throwable e) {
                r = e;
            }

            LogUtils.logDebug("IWPprSrvice", "unbind IWP", r);

            state.connection = null;
        }

        return r;
    }


    /**
     * Returns the total private dirty memory in kB of one process, or 0 if any step fails. The log
     * also shows the PSS and shared dirty totals.
     */
    private static long readMemoryUsage(Context context, int pid) {
        long mem = 0;
        int[] usedPid = new int[]{pid};
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Debug.MemoryInfo[] dbiArray = am.getProcessMemoryInfo(usedPid);
            mem = dbiArray[0].getTotalPrivateDirty();
            LogUtils.logDebug("IWPprSrvice", "PID " + pid + " memory usage: "
                    + dbiArray[0].getTotalPrivateDirty()
                    + "/" + dbiArray[0].getTotalPss()
                    + "/" + dbiArray[0].getTotalSharedDirty());
        } catch (Throwable ignored) {
        }

        return mem;
    }

    /**
     * Bind flags read by reflection in onCreate; each stays null when its constant cannot be read.
     */
    private Integer showingUiFlag;
    private Integer foregroundFlag;
    private ServiceState state;
}
