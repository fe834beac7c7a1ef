/*
 * Every timer shares one static handler on the main looper. mFireAt records when the pending tick
 * is due, so pause can work out the time left.
 */
package com.ixnotia.admediation.common;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A timer on the main looper. scheduleNow starts counting the interval from now; a repeating
 * timer fires every interval until invalidated, a one-shot timer fires once and is then no longer
 * valid. Pausing keeps the time left, which resume continues from.
 */
public class DGAdTimer {
    public interface TimerRunnable {
        void run(DGAdTimer timer);
    }

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private final TimerRunnable mRunnable;
    private final long mInterval;
    private final boolean mRepeats;
    private boolean mValid = true;
    private boolean mPaused = false;
    /**
     * Uptime in milliseconds when the pending tick is due, so intervals are in milliseconds.
     */
    private long mFireAt = 0;
    private long mRemaining = 0;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // A tick that is already queued when the timer is paused or invalidated does nothing.
            if (!mValid || mPaused) {
                return;
            }
            // The next tick is posted before the callback runs, so the callback can stop it by
            // calling pause or invalidate. The interval is counted from the start of this tick.
            if (mRepeats) {
                post(mInterval);
            } else {
                mValid = false;
            }
            mRunnable.run(DGAdTimer.this);
        }
    };

    public DGAdTimer(TimerRunnable runnable, long interval, boolean repeats) {
        mRunnable = runnable;
        mInterval = interval;
        mRepeats = repeats;
    }

    private void post(long delay) {
        mFireAt = SystemClock.uptimeMillis() + delay;
        sHandler.postDelayed(mTick, delay);
    }

    public void scheduleNow() {
        if (!mValid) {
            return;
        }
        // Removing any pending tick first keeps a reschedule from leaving two ticks queued.
        sHandler.removeCallbacks(mTick);
        mPaused = false;
        post(mInterval);
    }

    public void pause() {
        if (mValid && !mPaused) {
            mPaused = true;
            // Example: a timer scheduled for 5000 at uptime 10000 is due at 15000. Pausing it at
            // 12000 stores 3000, and resume posts a tick in 3000. A late pause is clamped to 0. A
            // timer paused before it was ever scheduled also stores 0, so resume fires it at once.
            mRemaining = Math.max(0, mFireAt - SystemClock.uptimeMillis());
            sHandler.removeCallbacks(mTick);
        }
    }

    public void resume() {
        if (mValid && mPaused) {
            mPaused = false;
            post(mRemaining);
        }
    }

    public void invalidate() {
        mValid = false;
        sHandler.removeCallbacks(mTick);
    }

    public boolean isValid() {
        return mValid;
    }

    public boolean isPaused() {
        return mPaused;
    }
}
