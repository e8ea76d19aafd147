package jp.live2d.util;

import android.os.SystemClock;

/**
 * Stand-in for the Live2D Cubism 2 SDK's UtSystem (not served): the user clock that motions are
 * timed by. updateUserTimeMSec takes it from the uptime clock; setUserTimeMSec sets it.
 */
public class UtSystem {
    private static long userTimeMSec = 0;

    public static long updateUserTimeMSec() {
        userTimeMSec = SystemClock.uptimeMillis();
        return userTimeMSec;
    }

    public static long getUserTimeMSec() {
        return userTimeMSec;
    }

    public static void setUserTimeMSec(long time) {
        userTimeMSec = time;
    }
}
