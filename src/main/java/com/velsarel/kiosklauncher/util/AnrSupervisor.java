/*
 * Starts or resumes one ANR supervisor runnable on a dedicated single-thread executor. Start and
 * stop both go through this object's lock.
 */
package com.velsarel.kiosklauncher.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AnrSupervisor {
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final AnrSupervisorRunnable mSupervisor = new AnrSupervisorRunnable();

    public synchronized void start() {
        synchronized(mSupervisor){
            // A stopped runnable is submitted to the executor again; otherwise unstopp is called
            // on the one already submitted.
            if(mSupervisor.isStopped()) {
                mExecutor.execute(mSupervisor);
            } else {
                mSupervisor.unstopp();
            }
        }
    }

    public synchronized void stop() {
        mSupervisor.stop();
    }
}
