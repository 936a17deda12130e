package com.velsarel.kiosklauncher.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import timber.log.Timber;

/**
 * Watches the main thread: posts a callback to it and reports an ANR with the main thread's stack
 * when the callback has not run within the timeout. Runs until stop() is called.
 */
class AnrSupervisorRunnable implements Runnable {

    private static final long TIMEOUT = 5000;
    private static final long INTERVAL = 5000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // A stop has been requested
    private boolean mStopRequested = false;
    // The loop is not running
    private boolean mStopped = true;

    @Override
    public void run() {
        synchronized (this) {
            mStopRequested = false;
            mStopped = false;
        }

        try {
            while (!stopIfRequested()) {
                AnrSupervisorCallback callback = new AnrSupervisorCallback();
                synchronized (callback) {
                    mHandler.post(callback);

                    long deadline = SystemClock.uptimeMillis() + TIMEOUT;
                    long remaining = TIMEOUT;
                    while (!callback.isCalled() && remaining > 0) {
                        callback.wait(remaining);
                        remaining = deadline - SystemClock.uptimeMillis();
                    }

                    if (!callback.isCalled()) {
                        Exception anr = new Exception("ANR: main thread blocked for more than " + TIMEOUT + " ms");
                        anr.setStackTrace(Looper.getMainLooper().getThread().getStackTrace());
                        Timber.e(anr);

                        // Report each hang once: wait until the main thread responds
                        while (!callback.isCalled()) {
                            callback.wait();
                        }
                    }
                }

                Thread.sleep(INTERVAL);
            }
        } catch (InterruptedException e) {
            synchronized (this) {
                mStopRequested = false;
                mStopped = true;
            }
        }
    }

    // Checks for a stop request and marks the loop stopped in the same step, so a start() that
    // sees the loop running can still cancel the stop with unstopp().
    private synchronized boolean stopIfRequested() {
        if (mStopRequested) {
            mStopRequested = false;
            mStopped = true;
        }
        return mStopped;
    }

    synchronized void stop() {
        mStopRequested = true;
    }

    synchronized void unstopp() {
        mStopRequested = false;
    }

    synchronized boolean isStopped() {
        return mStopped;
    }
}
