/*
 * Runs an update check every 12 hours while a network is connected and posts a notification when a
 * new version is available. It retries failed checks a limited number of times.
 */
package ru.bratator.zfilm;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public final class UpdateWorker extends Worker {
    public UpdateWorker(Context context, WorkerParameters parameters) { super(context, parameters); }

    /**
     * The attempt count starts at 0, so attempts 0–2 retry and the fourth failure ends as failure.
     * Only check can throw here, because notifyUpdate swallows its own errors.
     */
    @Override public Result doWork() {
        try {
            UpdateManager.notifyUpdate(getApplicationContext(), UpdateManager.check(getApplicationContext()));
            return Result.success();
        } catch (Exception ignored) { return getRunAttemptCount() < 3 ? Result.retry() : Result.failure(); }
    }

    static void schedule(Context context) {
        // KEEP under a unique name means calling this on every start leaves an existing schedule
        // and its period untouched.
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(UpdateWorker.class, 12, TimeUnit.HOURS)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build()).build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "zfilm-updates", ExistingPeriodicWorkPolicy.KEEP, work);
    }
}
