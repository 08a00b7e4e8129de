/*
 * Runs a WeatherCachePurgeTask as periodic background work and reports success when the task
 * signals it has finished. startWork waits for AppHost.loadHost, then stores the completer and
 * starts the task; cancelling the future cancels the running task. purgeTask doubles as the
 * running marker: it is non-null from start until the task finishes or the work is cancelled.
 */
package yo.host.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import config.AppFlags;

import java.util.concurrent.TimeUnit;

import oc.AppHost;

import weathercache.WeatherCachePurgeTask;

import rs.core.task.TaskEvent;

import geometry.DebugFlags;

import app.logging.Logger;

/**
 * Worker to purge weather cache.
 */
public class WeatherCachePurgeWorker extends ListenableWorker {
    private WeatherCachePurgeTask purgeTask;
    private CallbackToFutureAdapter.Completer completer;

    public WeatherCachePurgeWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueue(Context context) {
        Logger.log("WeatherCachePurgeWorker", "enqueue");
        // Repeats every 8 days, or every 45 minutes in debug builds, with no constraints.
        long repeatInterval = DebugFlags.isDebug ? 45 : 8;
        TimeUnit repeatIntervalTimeUnit = DebugFlags.isDebug ? TimeUnit.MINUTES : TimeUnit.DAYS;
        Constraints constraints = new Constraints.Builder().build();
        PeriodicWorkRequest task = new PeriodicWorkRequest.Builder(WeatherCachePurgeWorker.class, repeatInterval, repeatIntervalTimeUnit)
                .addTag("weather_cache")
                .setConstraints(constraints)
                .build();
        WorkManager workManager = WorkManager.getInstance(context);
        if (AppFlags.workManagerEnabled) {
            // KEEP leaves existing "weather_cache" periodic work unchanged.
            workManager.enqueueUniquePeriodicWork("weather_cache", ExistingPeriodicWorkPolicy.KEEP, task);
        }
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        Logger.log("WeatherCachePurgeWorker", "startWork");
        ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(this::startAsync);
        // The listener runs on the WorkerExecutors executor once the future completes in any way,
        // but only cancellation leads to action.
        future.addListener(() -> onFutureDone(future), WorkerExecutors.INSTANCE.get());
        return future;
    }

    private void onFutureDone(ListenableFuture<ListenableWorker.Result> future) {
        if (future.isCancelled()) {
            onCancel();
        }
    }

    private void onCancel() {
        Logger.log("WeatherCachePurgeWorker", "onWorkerCancel");
        // Nothing to cancel when the task has not started or has already finished.
        if (purgeTask == null) {
            return;
        }
        purgeTask.cancel();
        purgeTask = null;
    }

    private Object startAsync(final CallbackToFutureAdapter.Completer completer) {
        AppHost.INSTANCE.loadHost(() -> setCompleter(completer));
        // The returned object serves only as the future's debug tag.
        return this;
    }

    private void setCompleter(final CallbackToFutureAdapter.Completer completer) {
        this.completer = completer;
        startTask();
    }

    private void startTask() {
        Logger.log("WeatherCachePurgeWorker", "startTask");
        purgeTask = new WeatherCachePurgeTask();
        // Subscribed before start so a finish signal raised during start is not missed.
        purgeTask.onFinishSignal.subscribe(event -> onPurgeFinished((TaskEvent) event));
        purgeTask.start();
    }

    private void onPurgeFinished(TaskEvent event) {
        Logger.log("WeatherCachePurgeWorker", "finished");
        // After a cancellation purgeTask is null, so a late finish signal does not set a result on
        // the cancelled future.
        if (purgeTask == null) return;
        purgeTask = null;
        completer.set(ListenableWorker.Result.success());
    }

}
