package com.bridevan.paw.support;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.bridevan.paw.MyService;

/**
 * Follows the app's activities for MyService: whether one of them is in the foreground, and
 * whether one has been resumed since the last bind. Every change of foreground state is passed to
 * the service as an ActivityStateChanged event.
 */
public class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private final MyService service;
    private int startedCount = 0;
    private boolean ready = false;

    public LifecycleTracker(MyService service) {
        this.service = service;
    }

    public boolean isForeground() {
        return startedCount > 0;
    }

    public boolean isReady() {
        return ready;
    }

    public void reset() {
        ready = false;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        if (startedCount == 1) service.sendActivityState(true);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ready = true;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedCount > 0) startedCount--;
        if (startedCount == 0) service.sendActivityState(false);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
