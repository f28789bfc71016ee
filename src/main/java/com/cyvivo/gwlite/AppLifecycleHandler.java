/*
 * Turns two platform callback streams into one background/foreground signal for a
 * LifeCycleDelegate. onTrimMemory marks the app as backgrounded, and the next onActivityResumed
 * marks it as foregrounded again. The inBackground flag is shared by both paths, so each signal
 * fires once per trip. The object has to be registered for both kinds of callbacks. configure may
 * run before or after that, because a missing delegate is simply skipped.
 */
package com.cyvivo.gwlite;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Tells a LifeCycleDelegate when the app as a whole goes to the background and when it comes back.
 * Registered as component callbacks it hears TRIM_MEMORY_UI_HIDDEN, which the system sends once
 * none of the app's screens is visible; registered as activity lifecycle callbacks it hears the
 * next screen resume after that.
 */
class AppLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    private static final String TAG = "AppLifecycleHandler";

    private LifeCycleDelegate delegate;
    /**
     * Starts as false, so a resume that comes before any TRIM_MEMORY_UI_HIDDEN reports nothing. An
     * ordinary launch is not reported as a return from the background.
     */
    private boolean inBackground = false;

    void configure(LifeCycleDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onTrimMemory(int level) {
        // Other trim levels are ignored, and so is a repeated UI_HIDDEN while the flag is already
        // set, so onAppBackgrounded runs once per trip to the background.
        if (level == TRIM_MEMORY_UI_HIDDEN && !inBackground) {
            GPLog.d(TAG, "app went to the background");
            inBackground = true;
            if (delegate != null) {
                delegate.onAppBackgrounded();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Every resume reaches this check, but only the first one after a backgrounding clears the
        // flag and notifies the delegate.
        if (inBackground) {
            GPLog.d(TAG, "app came to the foreground");
            inBackground = false;
            if (delegate != null) {
                delegate.onAppForegrounded();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
