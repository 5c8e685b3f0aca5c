/*
 * Runs AccountSync.sync in the background through WorkManager, either as a one-time upload queued
 * on request or as a periodic refresh every 15 minutes. Both jobs need a connected network and use
 * unique names, so repeated calls never stack duplicate jobs.
 */
package ru.bratator.zfilm;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/** Background history sync scheduled through WorkManager. */
public final class AccountWorker extends Worker {
  public AccountWorker(Context context, WorkerParameters params) { super(context, params); }

  /**
   * An expired session counts as success so WorkManager stops retrying a dead login, while any
   * other failure returns retry and uses the backoff set in request.
   */
  @Override public Result doWork() {
    try { AccountSync.sync(getApplicationContext()); return Result.success(); }
    catch (AccountSync.Failure failure) { return failure.expired ? Result.success() : Result.retry(); }
    catch (Exception ignored) { return Result.retry(); }
  }

  static void request(Context context) {
    // KEEP drops the new request while a job with this name is still pending or running.
    WorkManager.getInstance(context).enqueueUniqueWork("zfilm-history-upload", ExistingWorkPolicy.KEEP,
        new OneTimeWorkRequest.Builder(AccountWorker.class)
        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS).build());
  }

  static void schedule(Context context) {
    // KEEP leaves an existing periodic schedule and its timing unchanged when this is called
    // again.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork("zfilm-history-refresh", ExistingPeriodicWorkPolicy.KEEP,
        new PeriodicWorkRequest.Builder(AccountWorker.class, 15, TimeUnit.MINUTES)
        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build());
  }
}
