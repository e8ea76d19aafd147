/*
 * Runs the asset upgrade steps of AssetService once per start command, as a chain of numbered
 * messages on a private HandlerThread. Each start posts message 1 carrying its start id, and
 * startChain records that id before the first step. Each step then posts one of the ids it is
 * given, moving from the data and tag checks through the library check and update, until 9 or 10
 * calls endChain. The context, serviceClass, handler and handlerThread fields it sets are
 * inherited from the base class.
 */
package mobi.zalmelin.iwp.assetservice;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import mobi.zalmelin.common_module.utils.Slog;

public class AssetUpgrade extends AssetService
{
    @Override
    protected String getLogTag() {
        return "AssetUpgrade";
    }

    @Override
    protected void initHandler() {
        if(handler != null) return;
        // Each step is given the message ids it may post next. 9 and 10 both end a chain, and the
        // last chain to end stops the service. Steps run one at a time on handlerThread.
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Slog.i(getLogTag(), "msg.what:"+msg.what+" msg:"+describeMessage(msg.what));
                switch (msg.what) {
                    case 1: {
                        startChain(msg.arg1);
                        updateForUpgrade(3, 9);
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

                    // On 7, retryCount, a field of AssetService, goes up by one and library
                    // authentication runs again. It then continues at 11, the same as after
                    // message 6.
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
        // Stores the runtime class, AssetUpgrade here, in the inherited serviceClass field.
        serviceClass = getClass();
        // init the handler
        handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();
        initHandler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command posts message 1 with its start id, so the whole chain runs again for
        // each start.
        handler.obtainMessage(1, startId, 0).sendToTarget();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(handlerThread != null)
        {
            // Messages that are already due still run before the looper stops. Clearing handler
            // afterwards leaves onStartCommand with no handler.
            handlerThread.quitSafely();
            handlerThread = null;
        }
        handler = null;
    }
}
