/*
 * Counts started activities to tell when the app returns to the foreground, incrementing
 * generation each time the count goes from zero to one. A return caused by a configuration change,
 * such as rotation, does not count: the stop that brought the count to zero records
 * isChangingConfigurations, and the following start skips the increment and resets the flag.
 * attach registers a single instance; generation() reports 0 before that.
 */
package ru.bratator.zfilm;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

final class AppSession implements Application.ActivityLifecycleCallbacks {
    private static AppSession instance;
    private int started;
    private long generation;
    private boolean configuration;

    static synchronized void attach(Application app) {
        if (instance != null) return;
        instance = new AppSession();
        app.registerActivityLifecycleCallbacks(instance);
    }

    static long generation() {
        return instance == null ? 0 : instance.generation;
    }

    @Override public void onActivityStarted(Activity activity) {
        if (started++ == 0) {
            if (!configuration) generation++;
            configuration = false;
        }
    }

    @Override public void onActivityStopped(Activity activity) {
        // Keeps the count from going negative if a stop arrives without a counted start.
        started = Math.max(0, started - 1);
        if (started == 0) configuration = activity.isChangingConfigurations();
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
