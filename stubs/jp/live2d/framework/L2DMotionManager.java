package jp.live2d.framework;

import jp.live2d.android.Live2DModelAndroid;
import jp.live2d.motion.Live2DMotion;
import jp.live2d.util.UtSystem;

/**
 * Stand-in for the Live2D Cubism 2 framework's L2DMotionManager (not served): plays one motion at a
 * time on the user clock and keeps the priority it was started with until it ends (0 when idle).
 */
public class L2DMotionManager {
    private Live2DMotion motion;
    private long startTime;
    private int currentPriority = 0;

    public void startMotionPrio(Live2DMotion motion, int priority) {
        this.motion = motion;
        this.currentPriority = priority;
        this.startTime = UtSystem.getUserTimeMSec();
    }

    public int getCurrentPriority() {
        return currentPriority;
    }

    public boolean isFinished() {
        return motion == null;
    }

    public boolean updateParam(Live2DModelAndroid model) {
        if (motion == null) {
            return false;
        }
        long time = UtSystem.getUserTimeMSec() - startTime;
        motion.updateParam(model, time);
        if (time >= motion.getDurationMSec()) {
            motion = null;
            currentPriority = 0;
        }
        return true;
    }
}
