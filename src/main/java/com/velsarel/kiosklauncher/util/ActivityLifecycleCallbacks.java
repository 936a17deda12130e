/*
 * Logs each activity lifecycle callback through Timber at debug level once the callbacks are
 * registered with an Application. Each message is the activity's local class name followed by the
 * matching lifecycle method name, so the log gives the order of transitions across all activities.
 */
package com.velsarel.kiosklauncher.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import timber.log.Timber;

public class ActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The %s is filled with getLocalClassName, the class name relative to the application
        // package.
        Timber.d("%s onCreate()", activity.getLocalClassName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Timber.d("%s onStart()", activity.getLocalClassName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Timber.d("%s onResume()", activity.getLocalClassName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Timber.d("%s onPause()", activity.getLocalClassName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Timber.d("%s onSaveInstanceState()", activity.getLocalClassName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Timber.d("%s onStop()", activity.getLocalClassName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Timber.d("%s onDestroy()", activity.getLocalClassName());
    }
}
