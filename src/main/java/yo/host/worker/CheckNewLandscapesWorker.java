/*
 * Checks whether any showcase group or landscape is new and not yet notified, once the host and
 * the showcase database have loaded, and records the outcome. startWork hands a completer to
 * AppHost.loadHost, whose callback stores it and starts the database read; the read-finished event
 * ends the work once the showcase model reports loaded. The scan sets the pending-notification
 * preference when it finds something, and it always moves the next check time forward by
 * cacheDuration, which CheckShowcaseVersionWorker reads before enqueuing this worker again.
 */
package yo.host.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import app.reporting.Analytics;

import config.AppFlags;

import app.time.TimeUtils;

import java.util.HashMap;
import java.util.Map;

import bootstrap.Bootstrap;

import rs.core.task.Task2;

import geometry.Platform;

import app.logging.Logger;

import oc.AppHost;

import yo.core.options.AppPreferences;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeServer;
import yo.lib.mp.model.landscape.showcase.GroupModel;
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository;
import yo.lib.mp.model.landscape.showcase.LocalGroupModel;
import yo.lib.mp.model.landscape.showcase.ShowcaseModel;

/**
 * This worker reads the showcase database and scans all landscapes in all groups
 * in order to find out whether there are any new landscapes the user was not notified about.
 * If there are, it marks the new landscapes notification as pending.
 */
public class CheckNewLandscapesWorker extends ListenableWorker  {

    /**
     * Set by start and completed once in completeIfLoaded; null until the host has loaded.
     */
    private CallbackToFutureAdapter.Completer completer;

    /**
     * Held in a field so the listener instance passed to subscribe is the same one later removed
     * by unsubscribe.
     */
    private final rs.core.event.EventListener<Task2> readFinishedListener = this::onReadFinished;

    public CheckNewLandscapesWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    public static void enqueue(Context context) {
        Logger.log("CheckNewLandscapesWorker", "enqueue");
        WorkManager workManager = WorkManager.getInstance(context);
        // KEEP leaves an existing pending or running "show_whats_new" work in place and drops this
        // request.
        ExistingWorkPolicy update = ExistingWorkPolicy.KEEP;
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckNewLandscapesWorker.class)
                .build();
        // The request is built either way, but nothing is enqueued while the flag is off.
        if (AppFlags.workManagerEnabled) {
            workManager.beginUniqueWork("show_whats_new", update, request).enqueue();
        }
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        Logger.log("CheckNewLandscapesWorker", "startWork");
        // getFuture calls runWithCompleter at once, and the future stays pending until
        // completeIfLoaded sets a result.
        ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(this::runWithCompleter);
        future.addListener(() -> onFutureDone(future), WorkerExecutors.INSTANCE.get());
        return future;
    }

    private void onFutureDone(ListenableFuture<ListenableWorker.Result> future) {
        // Only cancellation is handled, and only by logging.
        if (future.isCancelled()) {
            onCancel(future);
        }
    }

    private void onCancel(ListenableFuture<ListenableWorker.Result> future) {
        Logger.log("CheckNewLandscapesWorker", "onWorkerCancel");
    }

    private Object runWithCompleter(final CallbackToFutureAdapter.Completer completer) {
        AppHost.INSTANCE.loadHost(() -> start(completer));
        // The returned object serves only as the future's debug tag.
        return this;
    }

    private void start(CallbackToFutureAdapter.Completer completer) {
        this.completer = completer;
        loadShowcase();
    }

    public void loadShowcase() {
        Bootstrap.init();
        LandscapeShowcaseRepository repo = YoModel.INSTANCE.getShowcaseRepo();
        repo.readShowcaseDatabase();
        repo.onReadShowcaseFinished.subscribe(readFinishedListener);
    }

    private void onReadFinished(Task2 task) {
        completeIfLoaded();
    }

    private void completeIfLoaded() {
        ShowcaseModel showcase = YoModel.INSTANCE.getShowcaseRepo().getShowcaseModel();
        // Until the model is loaded the listener stays subscribed, so a later read-finished event
        // tries again.
        if (!showcase.isLoaded()) {
            return;
        }
        YoModel.INSTANCE.getShowcaseRepo().onReadShowcaseFinished.unsubscribe(readFinishedListener);
        checkNewLandscapes();
        completer.set(ListenableWorker.Result.success());
        Logger.log("CheckNewLandscapesWorker", "finished");
    }

    private void checkNewLandscapes() {
        // The scan requires the main thread, as checked here.
        Platform.mainThread().checkThread();
        ShowcaseModel showcase = YoModel.INSTANCE.getShowcaseRepo().getShowcaseModel();
        long t = System.currentTimeMillis();
        boolean haveNew = false;
        for (int i = 0; i < showcase.getGroups().size(); i++) {
            GroupModel group = showcase.getGroups().get(i);
            LocalGroupModel localGroup = group.getLocalModel();
            // A group that is new and not notified settles the result without looking at its
            // landscapes.
            if (localGroup.isNew && !localGroup.isNotified) {
                haveNew = true;
                break;
            }
            // Landscapes of a group whose id, in text form, equals "13" are not scanned; the
            // concatenation turns the id into that text before comparing.
            if ("13".equals("" + group.getGroupId())) {
                continue;
            }
            for (int j = 0; j < group.serverModel.landscapes.size(); j++) {
                // Each server landscape id is turned into a string and resolved before lookup; ids
                // that have no LandscapeInfo are skipped.
                String id = LandscapeServer.resolveFenneRenId(Integer.toString(group.serverModel.landscapes.get(j).id));
                LandscapeInfo info = LandscapeInfoCollection.getOrNull(id);
                if (info != null && info.isNew() && !info.isNotified()) {
                    haveNew = true;
                    // This break leaves only the inner loop; the haveNew test below ends the outer
                    // one.
                    break;
                }
            }
            if (haveNew) {
                break;
            }
        }
        long dt = System.currentTimeMillis() - t;
        Logger.logFormatted("CheckNewLandscapesWorker", "checkNewLandscapesAndGroups: hasNew=%b, %d ms", haveNew, dt);
        // The have_new parameter is "true" or "false" and is sent on every check.
        Map<String, String> p = new HashMap();
        p.put("have_new", Boolean.toString(haveNew));
        Analytics.trackEvent("new_landscapes_check", p);
        if (haveNew) {
            AppPreferences.setNewLandscapesNotificationPending(true);
            Analytics.trackEvent("new_landscapes_notif_pending", null);
        }
        // Runs whether or not anything new was found, so the next check is due cacheDuration after
        // now.
        AppPreferences.setNewLandscapesCheckGmt(TimeUtils.now() + AppPreferences.cacheDuration);
    }
}
