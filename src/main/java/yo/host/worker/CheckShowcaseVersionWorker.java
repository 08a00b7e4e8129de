/*
 * Starts a showcase reload from the server and, when it succeeds, may enqueue
 * CheckNewLandscapesWorker. It runs as periodic unique work or as a delayed one-off through
 * scheduleAfter; both go through startWork, which waits for AppHost.loadHost before
 * checkForUpdates. The work succeeds when a load is already running or finishes cleanly, and asks
 * for a retry when the load reports an error. The follow-up check is enqueued only when no
 * notification is pending and the stored check time has passed, a timing test skipped in debug
 * builds or below version code 644.
 */
package yo.host.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import config.AppFlags;

import app.time.TimeUtils;

import java.util.concurrent.TimeUnit;

import rs.core.task.Task2;

import geometry.DebugFlags;

import app.logging.Logger;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository;

import oc.AppHost;

import yo.core.options.AppPreferences;
import yo.core.options.AppVersion;

/**
 * This worker launches the showcase loading task in order to check whether showcase data was changed on a server.
 * When the load succeeds and a new landscapes check is due, it enqueues CheckNewLandscapesWorker.
 */
public class CheckShowcaseVersionWorker extends ListenableWorker {

    public CheckShowcaseVersionWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        Logger.log("CheckShowcaseVersionWorker", "startWork");
        // getFuture calls startCheck immediately; the result is set later by checkForUpdates or
        // onLoadFinished.
        ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(this::startCheck);
        future.addListener(() -> onFutureDone(future), WorkerExecutors.INSTANCE.get());
        return future;
    }

    private void onFutureDone(ListenableFuture<ListenableWorker.Result> future) {
        if (future.isCancelled()) {
            onCancel();
        }
    }

    private void onCancel() {
        Logger.log("CheckShowcaseVersionWorker", "onWorkerCancel");
    }

    private Object startCheck(final CallbackToFutureAdapter.Completer completer) {
        AppHost.INSTANCE.loadHost(() -> runCheck(completer));
        // The returned object serves only as the future's debug tag.
        return this;
    }

    private void runCheck(final CallbackToFutureAdapter.Completer completer) {
        checkForUpdates(completer);
    }

    public static void enqueue(Context context) {
        Logger.log("CheckShowcaseVersionWorker", "enqueue");
        // Repeats every 25 hours, or every 60 minutes in debug builds, and runs only with a
        // connected network.
        long repeatInterval = DebugFlags.isDebug ? 60 : 25;
        TimeUnit repeatIntervalTimeUnit = DebugFlags.isDebug ? TimeUnit.MINUTES : TimeUnit.HOURS;
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest task = new PeriodicWorkRequest.Builder(CheckShowcaseVersionWorker.class, repeatInterval, repeatIntervalTimeUnit)
                .addTag("showcase")
                .setConstraints(constraints)
                .build();
        WorkManager workManager = WorkManager.getInstance(context);
        if (AppFlags.workManagerEnabled) {
            // KEEP leaves an already enqueued "showcase" periodic work unchanged, including its
            // interval.
            workManager.enqueueUniquePeriodicWork("showcase", ExistingPeriodicWorkPolicy.KEEP, task);
        }
    }

    /**
     * timeout is in milliseconds.
     */
    public static void scheduleAfter(long timeout, Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        // REPLACE cancels any pending one-off "showcase_once" request, so only the latest delay
        // applies.
        ExistingWorkPolicy update = ExistingWorkPolicy.REPLACE;
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckShowcaseVersionWorker.class)
                .setInitialDelay(timeout, TimeUnit.MILLISECONDS)
                .build();
        if (AppFlags.workManagerEnabled) {
            workManager.beginUniqueWork("showcase_once", update, request).enqueue();
        }
    }

    /**
     * Kept so onLoadFinished can unsubscribe the same lambda instance that was subscribed.
     */
    private rs.core.event.EventListener<Task2> loadFinishListener;

    private void checkForUpdates(CallbackToFutureAdapter.Completer completer) {
        Logger.log("CheckShowcaseVersionWorker", "checkForUpdates: ...");
        LandscapeShowcaseRepository repo = YoModel.INSTANCE.getShowcaseRepo();
        // When a load is already running, the work succeeds at once without waiting for that load
        // or enqueuing the landscapes check.
        if (repo.isShowcaseLoading()) {
            Logger.log("CheckShowcaseVersionWorker", "Task is already running");
            completer.set(ListenableWorker.Result.success());
        } else {
            repo.requestLoadShowcaseTask(true);
            // A new listener is made per call because it captures this call's completer.
            loadFinishListener = event -> onLoadFinished(completer, event);
            repo.onShowcaseLoadFinished.subscribe(loadFinishListener);
        }
    }

    private void onLoadFinished(CallbackToFutureAdapter.Completer completer, Task2 task) {
        // A cancelled task leaves the listener subscribed and the future unset, so a later finish
        // event can still complete the work.
        if (task.isCancelled()) {
            return;
        }
        YoModel.INSTANCE.getShowcaseRepo().onShowcaseLoadFinished.unsubscribe(loadFinishListener);

        Logger.log("CheckShowcaseVersionWorker", "doCheckForUpdates: finished task.getError()...\n" + task.getError());
        if (task.getError() != null) {
            // retry asks WorkManager to run the work again under its backoff policy.
            completer.set(ListenableWorker.Result.retry());
        } else {
            maybeEnqueueLandscapesCheck();
            completer.set(ListenableWorker.Result.success());
        }
    }

    private void maybeEnqueueLandscapesCheck() {
        // Nothing to do while a notification is already pending.
        if (AppPreferences.isNewLandscapesNotificationPending()) {
            return;
        }
        long fireAt;
        long t = TimeUtils.now();
        fireAt = AppPreferences.getNewLandscapesCheckGmt();
        // Zero means no time was stored yet; the first check is set cacheDuration from now, so
        // with a positive cacheDuration it is not yet due on this run.
        if (fireAt == 0) {
            fireAt = t + AppPreferences.cacheDuration;
            AppPreferences.setNewLandscapesCheckGmt(fireAt);
        }
        // The right side is t in debug builds or when the version code is below 644, making the
        // test false so the worker is always enqueued; otherwise it is fireAt, so with t = 1000
        // and fireAt = 1500 this returns early, while with fireAt = 900 it enqueues.
        if (t < (DebugFlags.isDebug ? t : (AppVersion.INSTANCE.getVersionCode() < 644) ? t : fireAt)) {
            return;
        }
        CheckNewLandscapesWorker.enqueue(getApplicationContext());
    }
}
