/*
 * Thread that repeatedly calls the hasWork hook and, when it reports nothing, waits on a semaphore
 * that ManagedQueue releases on each enqueue. state holds 0 new, 1 waiting without timeout, 2
 * waiting with growing timeouts, 3 a pass begun from 1 or 2, 4 ending and 5 ended. A non-null
 * value in the shared error reference ends the thread once hasWork reports false, and onStop runs
 * once at the end of each stretch of passes in which hasWork returned true.
 */
package org.zalmelin.iwp_util.async;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import mobi.zalmelin.common_module.utils.LogUtils;

public class WorkerThread extends Thread {
    private String baseName;
    Semaphore signal;
    private AtomicReference<long[]> delays;
    private AtomicReference<Throwable> error;
    private Integer priority;
    // Back-off waits in milliseconds while polling for work.
    private static final long[] backoffDelays = { 5L, 25L, 100L, 700L, 4000L, 80000L, 1800000L };
    public AtomicInteger state;

    /**
     * error may be shared with other code; setting it to a non-null throwable starts the shutdown.
     */
    public WorkerThread(Integer priority, AtomicReference<Throwable> error, String name) {
        super(name);
        this.baseName = ((name != null) ? name : "");
        LogUtils.logDebug(getName(), "[THREAD" + this + "] created", new Throwable("call stack"));
        this.priority = priority;
        this.signal = new Semaphore(0);
        this.delays = new AtomicReference<long[]>(backoffDelays);
        this.error = ((error != null) ? error : new AtomicReference<Throwable>());
        this.state = new AtomicInteger(0);
    }

    /**
     * Routes start through startOnce, so repeated calls do not throw IllegalThreadStateException.
     */
    @Override
    public void start() {
        this.startOnce();
    }

    public final void startOnce() {
        if (this.state.compareAndSet(0, 1))
            super.start();
        LogUtils.logDebug(this.getName(), "[THREAD" + this + "] already enabled, current in " + this.state.get());
    }

    /**
     * Subclass hook run on every pass; true runs another pass at once and resets the back-off, and
     * an exception counts as true.
     */
    public boolean hasWork() {
        return false;
    }

    public void onStop() {
    }

    @Override
    public void run() {
        if (this.priority != null)
            this.setPriority(this.priority);
        long[] delayTimes = this.delays.get();
        boolean stoped = false;
        boolean stopedLastRun = false;
        boolean hasWork = true;
        int loopCount = 0;
        while (hasWork) {
            int stateIn = this.state.get();
            boolean stateAborted = false;
            switch (stateIn) {
                case 3: {
                    // A 3 left by a pass that found work continues as 2, so a thread started in
                    // state 1 switches to timed waits after its first work.
                    if (this.error.get() == null) {
                        stateIn = 2;
                        break;
                    }
                    LogUtils.logDebug(this.getName(), "[THREAD" + this + "] abort from " + stateIn);
                    this.state.set(4);
                    this.setName(this.baseName.concat("-ending"));
                    stateIn = 5;
                    break;
                }
                case 1:
                case 2: {
                    // With no error the pass marks state 3; stateIn keeps 1 or 2, which is written
                    // back if no work turns up.
                    if (this.error.get() == null) {
                        stateAborted = true;
                        this.state.set(3);
                        break;
                    }
                    LogUtils.logDebug(this.getName(), "[THREAD" + this + "] ending from " + stateIn);
                    stateAborted = false;
                    this.state.set(4);
                    this.setName(this.baseName.concat("-ending"));
                    stateIn = 5;
                    break;
                }
                case 4: {
                    stateAborted = false;
                    stateIn = 5;
                    break;
                }
            }
            try {
                // Clears the interrupt flag; an interrupt during a wait lands in the catch blocks
                // below, which just start another pass.
                Thread.interrupted();
            }
            catch (Throwable tt2) {}
            try {
                hasWork = this.hasWork();
            }
            catch (Throwable tt3) {}
            if (hasWork) {
                stoped = true;
                stopedLastRun = false;
                loopCount = 0;
                hasWork = true;
            }
            else {
                // Restores 1 or 2 over the 3 set above, or publishes 5.
                this.state.set(stateIn);
                if (stateIn == 5) {
                    this.setName(this.baseName.concat("-end"));
                }
                // stoped is true only when the previous pass found work.
                if (stoped) {
                    try {
                        this.onStop();
                    }
                    catch (Throwable tt4) {}
                    stopedLastRun = false;
                    hasWork = false;
                }
                else {
                    hasWork = stopedLastRun;
                    stopedLastRun = false;
                }
                switch (stateIn) {
                    case 1: {
                        try {
                            // Drops pending permits and runs another pass instead of blocking; in
                            // state 1 this happens on the first idle pass after start.
                            if (stateAborted && !hasWork) {
                                this.signal.drainPermits();
                                stoped = stopedLastRun;
                                stopedLastRun = true;
                                hasWork = true;
                                continue;
                            }
                            // Blocks until a permit is released or the thread is interrupted.
                            this.signal.acquire();
                            stoped = stopedLastRun;
                            stopedLastRun = hasWork;
                            hasWork = true;
                            continue;
                        }
                        catch (Throwable tt6) {
                            stoped = stopedLastRun;
                            stopedLastRun = hasWork;
                            hasWork = true;
                            continue;
                        }
                    }
                    case 2: {
                        try {
                            // In state 2 this drop happens on the idle pass after the one that
                            // called onStop, before the timed waits resume.
                            if (stateAborted && !hasWork) {
                                this.signal.drainPermits();
                                stoped = stopedLastRun;
                                stopedLastRun = true;
                                hasWork = true;
                                continue;
                            }
                            // Successive timeouts wait 5, 25, 100, 700, 4000 and 80000 ms, then
                            // 1800000 ms each time after; an acquired permit resets the sequence
                            // to 5 ms.
                            if (!this.signal.tryAcquire(delayTimes[loopCount], TimeUnit.MILLISECONDS)) {
                                ++loopCount;
                                loopCount = Math.min(loopCount, delayTimes.length - 1);
                                stoped = stopedLastRun;
                                stopedLastRun = hasWork;
                                hasWork = true;
                                continue;
                            }
                            loopCount = 0;
                            stoped = stopedLastRun;
                            stopedLastRun = hasWork;
                            hasWork = true;
                            continue;
                        }
                        catch (Throwable tt7) {
                            stoped = stopedLastRun;
                            stopedLastRun = hasWork;
                            hasWork = true;
                            continue;
                        }
                    }
                    // Any other state, such as 0 when run is called directly, loops again without
                    // waiting.
                    default: {
                        stoped = stopedLastRun;
                        stopedLastRun = hasWork;
                        hasWork = true;
                        continue;
                    }
                    // Reached when error is set or state is already 4 or 5, and only after hasWork
                    // returns false; the loop then ends.
                    case 5: {
                        hasWork = false;
                        continue;
                    }
                }
            }
        }
        this.state.set(5);
        this.setName(this.baseName.concat("-gc"));
        LogUtils.logDebug(this.getName(), "[THREAD" + this + "] ended");
    }
}
