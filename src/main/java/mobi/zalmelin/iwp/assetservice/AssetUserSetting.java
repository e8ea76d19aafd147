package mobi.zalmelin.iwp.assetservice;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import mobi.zalmelin.common_module.utils.Slog;

/**
 * User-setting variant of the asset chain. It starts at message 2 (updateUserSetting), and later
 * steps match AssetUpgrade.
 */
public class AssetUserSetting extends AssetService
{
    @Override
    protected String getLogTag()
    {
        return "AssetUserSetting";
    }

    @Override
    protected void initHandler() {
        if(handler != null) return;

        // The ids passed to each step are its possible next messages. 9 and 10 both end a chain,
        // and the last chain to end stops the service. A single thread means steps never overlap.
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Slog.i(getLogTag(), "msg.what:"+msg.what+" msg:"+describeMessage(msg.what));
                switch (msg.what) {
                    case 2: {
                        startChain(msg.arg1);
                        updateUserSetting(3, 9);
                    } break;
                    case 3: {
                        authenticateData(4, 10);
                    } break;
                    case 4: {
                        retrieveTags(5, 9);
                    } break;
                    case 5: {
                        updateTagSettings(6, 9);
                    } break;
                    case 6: {
                        authenticateLibrary(11);
                    } break;

                    case 8:
                    {
                        updateLibraryDirectory(9);
                    } break;
                    case 12: {
                        updateLibrary(8, 10, null);
                    } break;

                    case 11: {
                        checkLibraryUpdate(12);
                    } break;

                    // retryCount goes up before each repeat of authenticateLibrary, which
                    // continues with message 11.
                    case 7: {
                        // increase retries
                        retryCount++;

                        authenticateLibrary(11);
                    } break;
                    case 9:
                    case 10:
                    {
                        endChain();
                    } break;
                }
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // init the context
        context = this;
        serviceClass = getClass();
        // init the handler
        handlerThread = new HandlerThread("HandlerThread");
        // Must run before initHandler, which takes the thread's looper.
        handlerThread.start();
        initHandler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handler is always set here because onCreate runs before any start command. Each command
        // starts a chain at message 2, which carries the start id.
        handler.obtainMessage(2, startId, 0).sendToTarget();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // quitSafely lets already-due messages finish before the looper stops.
        super.onDestroy();
        if(handlerThread != null)
        {
            handlerThread.quitSafely();
            handlerThread = null;
        }
        handler = null;
    }
}
