package ru.bratator.zfilm;

import android.app.Application;

import androidx.work.Configuration;

/** Starts the session counter and lets WorkManager initialise on first use. */
public final class ZfilmApp extends Application implements Configuration.Provider {
    @Override public void onCreate() {
        super.onCreate();
        AppSession.attach(this);
    }

    @Override public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
