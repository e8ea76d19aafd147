/*
 * Shows a highlight event in a fragment only if it passes a chain of checks, each run as a message
 * on a background HandlerThread. onStart posts the load step. The EventManager callback stores the
 * event, then the settings check compares its ID with the ID and enable flag saved in the
 * "WALLPAPER" preferences. The expiry check then compares the current time with the event's
 * EXPIRED value. Passing every step shows the fragment, while a failed step finishes the activity.
 * Each step is handed its success and failure message codes, so the order is set in the handler's
 * switch.
 */
package mobi.zalmelin.iwp.anime.hightlightmessage;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import java.util.Date;

import mobi.zalmelin.common_module.utils.Slog;
import mobi.zalmelin.iwp.R;
import mobi.zalmelin.iwpbn.sdk.EventManager;
import mobi.zalmelin.iwpbn.sdk.model.HighLightEvent;

public class HighLightMessageActivity extends FragmentActivity
{
    /**
     * Preference keys in the "WALLPAPER" file; this class only reads them.
     */
    public static String KEY_ID = "hl_id";
    public static String KEY_ENABLE = "hl_enable";

    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * Replaced with a new callback each time loadEvent runs, which happens on every onStart, and
     * that callback is registered with EventManager.
     */
    EventManager.EventCallback listener;
    private HighLightEvent element;
    private HighLightFragment highLightFragment;

    /**
     * Message codes for the steps; each step posts the next code on success or MSG_FINISH on
     * failure.
     */
    private final int MSG_LOAD_EVENT = 1;
    private final int MSG_CHECK_SETTINGS = 2;
    private final int MSG_CHECK_EXPIRY = 3;
    private final int MSG_SHOW_EVENT = 4;
    private final int MSG_FINISH = 5;

    private void initHandler()
    {
        // onCreate calls this once after starting the thread, so the guard only keeps an existing
        // handler from being replaced.
        if (handler != null)
        {
            return;
        }
        // Bound to the background looper, so every step, including showFragment and finish(), runs
        // on that thread rather than the main thread.
        handler = new Handler(handlerThread.getLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                Slog.d(getLogTag(), "msg.what:" + msg.what + " msg:" + msg.what);
                switch (msg.what)
                {
                    case MSG_LOAD_EVENT:
                        loadEvent(MSG_CHECK_SETTINGS, MSG_FINISH);
                        break;
                    case MSG_CHECK_SETTINGS:
                        checkUserSettings(MSG_CHECK_EXPIRY, MSG_FINISH);
                        break;
                    case MSG_CHECK_EXPIRY:
                        checkExpiry(MSG_SHOW_EVENT, MSG_FINISH);
                        break;
                    case MSG_SHOW_EVENT:
                        showFragment();
                        break;
                    case MSG_FINISH:
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();
        initHandler();

        setContentView(R.layout.hlevent_main);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Posted on every start, so returning to the activity reruns the whole chain and registers
        // another callback.
        sendMessage(MSG_LOAD_EVENT);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (handlerThread != null)
        {
            // quitSafely lets messages that are already due run, then stops the looper.
            handlerThread.quitSafely();
            handlerThread = null;
        }
        // With the handler cleared, sendMessage drops every later step.
        handler = null;
    }

    private void loadEvent(final int successStep, final int failStep)
    {
        listener = new EventManager.EventCallback()
        {
            @Override
            public void onRetrieveHLEventInfo(HighLightEvent hlEvt)
            {
                Slog.d(getLogTag(), "[extractEventFromServer][onRetrieveHLEventInfo]element:" + hlEvt);
                element = hlEvt;
                // A null event counts as a failure, the same as onRetrieveFailed.
                if (element != null)
                {
                    sendMessage(successStep);
                } else
                {
                    sendMessage(failStep);
                }
            }

            @Override
            public void onRetrieveFailed()
            {
                sendMessage(failStep);

            }
        };
        EventManager.getInstance().registerCallback(listener);
    }

    /**
     * Example: saved ID "A" with ENABLE false and event ID "A" posts failStep; the same saved
     * values with event ID "B" post successStep, because only a matching ID looks at the flag.
     */
    private void checkUserSettings(int successStep, int failStep)
    {
        if (element == null)
        {
            // No step is posted in this branch, so the chain does not go on to the expiry check or
            // to finish.
            Slog.e(getLogTag(), "[checkUserSettings]Element is null");
            return;
        }
        HighLightEvent savedEvt = new HighLightEvent();
        SharedPreferences prefs = getSharedPreferences("WALLPAPER", MODE_PRIVATE);

        savedEvt.ID = prefs.getString(KEY_ID, "");
        savedEvt.ENABLE = prefs.getBoolean(KEY_ENABLE, false);

        // element.ID must be non-null here, because equals is called on it.
        if (element.ID.equals(savedEvt.ID))
        {
            // Same event
            if (savedEvt.ENABLE)
            {
                sendMessage(successStep);
            } else
            {
                sendMessage(failStep);
            }
        } else
        {
            sendMessage(successStep);
        }
    }

    private void checkExpiry(int successStep, int failStep)
    {
        long currentTime = new Date().getTime();

        // EXPIRED is compared with Date.getTime(), in epoch milliseconds. Example: with EXPIRED
        // 1000, a current time of 1000 shows the event and 1001 finishes; equal times count as not
        // expired.
        if (currentTime > element.EXPIRED)
        {
            sendMessage(failStep);
        } else
        {
            sendMessage(successStep);
        }
    }

    private void showFragment()
    {
        // Receives this activity and the event that passed the checks.
        highLightFragment = HighLightFragment.newInstance(this, element);

        // The event may come after the activity was stopped and its state saved; each start shows
        // it again.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.hlframeLayout, highLightFragment, HighLightFragment.class.getSimpleName())
                .commitAllowingStateLoss();
    }

    private void sendMessage(int step)
    {
        // Callbacks that arrive after onDestroy are dropped here. Read once, as onDestroy clears it
        // on another thread.
        Handler stepHandler = handler;
        if (stepHandler == null)
        {
            return;
        }
        stepHandler.sendEmptyMessage(step);
    }

    private String getLogTag()
    {
        return "HighLightMessageActivity";
    }
}
