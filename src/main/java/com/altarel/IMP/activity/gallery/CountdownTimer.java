package com.altarel.IMP.activity.gallery;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts down on a background timer: onTick gets the ticks left (for 3000 ms in 1000 ms steps: 3, 2, 1),
 * then onCountdown runs once the time is up. It can be paused and resumed where it stood; doCleanup stops it.
 */
public class CountdownTimer {

    public interface TickHandler {
        void onTick(long remainingTicks);

        void onCountdown();
    }

    private final long mInterval;
    private final TickHandler mHandler;
    private long mRemainingTicks;
    private Timer mTimer;

    public CountdownTimer(long durationMs, long intervalMs, TickHandler handler) {
        mInterval = intervalMs;
        mHandler = handler;
        mRemainingTicks = durationMs / intervalMs;
    }

    public synchronized void start() {
        if (mTimer != null || mRemainingTicks < 0) {
            return;
        }
        mTimer = new Timer("CountdownTimer", true);
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        }, 0, mInterval);
    }

    private void tick() {
        long remaining;
        synchronized (this) {
            if (mTimer == null) {
                return;
            }
            remaining = mRemainingTicks--;
            if (remaining <= 0) {
                mTimer.cancel();
                mTimer = null;
            }
        }
        if (remaining > 0) {
            mHandler.onTick(remaining);
        } else {
            mHandler.onCountdown();
        }
    }

    /** Stops counting; resume() goes on from the tick it stood at. */
    public synchronized void pause() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public void resume() {
        start();
    }

    /** Stops counting for good. */
    public synchronized void doCleanup() {
        pause();
        mRemainingTicks = -1;
    }
}
