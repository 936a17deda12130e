/*
 * Flag a posted Runnable sets when it runs, waking threads waiting on it.
 */
package com.velsarel.kiosklauncher.util;

class AnrSupervisorCallback implements Runnable {

    private boolean mCalled;

    public AnrSupervisorCallback() {
    }

    @Override
    public synchronized void run() {
        mCalled = true;
        notifyAll();
    }

    synchronized boolean isCalled() {
        return mCalled;
    }
}
