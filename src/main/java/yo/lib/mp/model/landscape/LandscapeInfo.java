package yo.lib.mp.model.landscape;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.json.upload.JsonHelper;
import app.time.TimeUtils;
import geometry.Platform;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import rs.core.RsError;
import rs.core.event.DeltaEvent;
import rs.core.event.EventListener;
import rs.core.event.EventSignal;
import rs.core.task.Task2;
import rs.core.thread.ThreadController;

/**
 * What the app knows about one landscape: its manifest and views, and the user's state for it
 * (new, liked, trial, transforms, when its files expire). Changes are collected in a delta and
 * published by apply(); the info kept in {@link LandscapeInfoCollection} is the main one, and
 * other threads work on copies synchronized with it. Written in Java so that Kotlin callers may
 * use both property and getter forms.
 */
public final class LandscapeInfo {
    private final String id;
    private LandscapeManifest manifest;
    private final List<LandscapeViewInfo> views = new ArrayList<>();
    private String localPath;
    private boolean isNew;
    private boolean isNotified;
    private LikeStatus likeStatus = LikeStatus.NONE;
    private boolean redownloadPending;
    private long timestamp;
    private final Map<Integer, OrientationInfo> orientationInfos = new HashMap<>();
    private long filesExpirationGmt;
    private int trialDaysCounter;
    private long trialTimestamp;
    private ServerLandscapeInfo serverInfo;
    private JsonObject customJson;
    private boolean rewardedTrial;
    private int openCounter;
    private long serverVersionCheckTimestamp;

    private LandscapeInfoDelta delta;
    private LandscapeInfo mainInfo;
    private MainInfoListener mainInfoListener;

    /** Dispatches a DeltaEvent with the LandscapeInfoDelta of each apply. */
    public final EventSignal<Object> onChange = new EventSignal<>();

    public LandscapeInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean getHasManifest() {
        return manifest != null;
    }

    public LandscapeManifest getManifest() {
        if (manifest == null) throw new IllegalStateException("Manifest missing, id=" + id);
        return manifest;
    }

    /** Gives each view of the manifest its view info, keeping the infos of views still there. */
    public void setManifest(LandscapeManifest value) {
        manifest = value;
        List<LandscapeViewInfo> old = new ArrayList<>(views);
        views.clear();
        for (LandscapeViewManifest viewManifest : value.getViews()) {
            LandscapeViewInfo view = null;
            for (LandscapeViewInfo candidate : old) {
                if (sameId(candidate.getId(), viewManifest.getId())) view = candidate;
            }
            if (view == null) view = new LandscapeViewInfo(this);
            view.setManifest(viewManifest);
            views.add(view);
        }
        requestDelta().setManifest(true);
    }

    public List<LandscapeViewInfo> getViews() {
        return views;
    }

    public LandscapeViewInfo getDefaultView() {
        return views.get(0);
    }

    public LandscapeViewInfo findViewById(String viewId) {
        for (LandscapeViewInfo view : views) {
            if (sameId(view.getId(), viewId)) return view;
        }
        return null;
    }

    public void addView(LandscapeViewInfo view) {
        views.add(view);
    }

    private static boolean sameId(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String value) {
        localPath = value;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean value) {
        isNew = value;
        changed();
    }

    public boolean isNotified() {
        return isNotified;
    }

    public void setNotified(boolean value) {
        isNotified = value;
        changed();
    }

    public LikeStatus getLikeStatus() {
        return likeStatus;
    }

    public void setLikeStatus(LikeStatus value) {
        likeStatus = value;
        changed();
    }

    /** The landscape's files are to be downloaded again (the server has a newer version). */
    public boolean isRedownloadPending() {
        return redownloadPending;
    }

    public void setRedownloadPending(boolean value) {
        redownloadPending = value;
        changed();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long value) {
        timestamp = value;
        changed();
    }

    /** A time the landscape itself stored under the key (e.g. when a prop was last used); 0 when none. */
    public long getTimestamp(String key) {
        return JsonHelper.getLongOrDefault(customJson, key, 0L);
    }

    /** Stores the current time under the key. */
    public void setGmtTimestamp(String key) {
        Map<String, JsonElement> map = JsonHelper.INSTANCE.toMutableMap(customJson);
        JsonHelper.putLong(map, key, TimeUtils.now());
        customJson = new JsonObject(map);
        changed();
    }

    /** The user's transform for the orientation (1 portrait, 2 landscape), created when first asked for. */
    public OrientationInfo getOrientationInfo(int orientation) {
        OrientationInfo info = orientationInfos.get(orientation);
        if (info == null) {
            info = new OrientationInfo();
            orientationInfos.put(orientation, info);
        }
        return info;
    }

    public void setOrientationInfo(int orientation, OrientationInfo info) {
        orientationInfos.put(orientation, info);
        changed();
    }

    public long getFilesExpirationGmt() {
        return filesExpirationGmt;
    }

    public void setFilesExpirationGmt(long value) {
        filesExpirationGmt = value;
        changed();
    }

    public int getTrialDaysCounter() {
        return trialDaysCounter;
    }

    public void setTrialDaysCounter(int value) {
        trialDaysCounter = value;
        changed();
    }

    public long getTrialTimestamp() {
        return trialTimestamp;
    }

    public void setTrialTimestamp(long value) {
        trialTimestamp = value;
        changed();
    }

    /** A trial of this landscape has started and has days left. */
    public boolean isTrialMode() {
        return !TimeUtils.isUnset(trialTimestamp) && trialDaysCounter > 0;
    }

    public ServerLandscapeInfo getServerInfo() {
        return serverInfo;
    }

    public void setServerInfo(ServerLandscapeInfo value) {
        serverInfo = value;
        changed();
    }

    /** The landscape's own stored values; empty while it stored none. */
    public JsonObject getCustomJson() {
        return customJson != null ? customJson : new JsonObject(java.util.Collections.emptyMap());
    }

    public void setCustomJson(JsonObject value) {
        customJson = value;
        changed();
    }

    public boolean isRewardedTrial() {
        return rewardedTrial;
    }

    public void setRewardedTrial(boolean value) {
        rewardedTrial = value;
        changed();
    }

    public int getOpenCounter() {
        return openCounter;
    }

    public void setOpenCounter(int value) {
        openCounter = value;
        changed();
    }

    public long getServerVersionCheckTimestamp() {
        return serverVersionCheckTimestamp;
    }

    public void setServerVersionCheckTimestamp(long value) {
        serverVersionCheckTimestamp = value;
        changed();
    }

    public boolean isContentUri() {
        return isContentUrl(id);
    }

    private void changed() {
        requestDelta().setAll(true);
    }

    public LandscapeInfoDelta requestDelta() {
        if (delta == null) delta = new LandscapeInfoDelta();
        return delta;
    }

    public void invalidateAll() {
        requestDelta().setAll(true);
    }

    /**
     * Publishes the changes made since the last apply. The main info also hands them to the
     * collection, which tells its listeners (and so gets them saved).
     */
    public void apply() {
        LandscapeInfoDelta d = delta;
        if (d == null) return;
        delta = null;
        onChange.dispatch(new DeltaEvent(null, d));
        if (LandscapeInfoCollection.getOrNull(id) == this) LandscapeInfoCollection.onInfoApplied(this, d);
    }

    /** A copy of the data, with no listeners, sharing the manifest. */
    public LandscapeInfo copy() {
        LandscapeInfo result = new LandscapeInfo(id);
        result.assign(this);
        result.delta = null;
        return result;
    }

    private void assign(LandscapeInfo source) {
        if (source.manifest != null) setManifest(source.manifest);
        for (LandscapeViewInfo view : source.views) {
            LandscapeViewInfo target = findViewById(view.getId());
            if (target == null) continue;
            Map<String, JsonElement> map = new HashMap<>();
            view.writeJson(map);
            target.readJson(new JsonObject(map));
        }
        localPath = source.localPath;
        isNew = source.isNew;
        isNotified = source.isNotified;
        likeStatus = source.likeStatus;
        redownloadPending = source.redownloadPending;
        timestamp = source.timestamp;
        orientationInfos.clear();
        for (Map.Entry<Integer, OrientationInfo> e : source.orientationInfos.entrySet()) {
            orientationInfos.put(e.getKey(), e.getValue().copy());
        }
        filesExpirationGmt = source.filesExpirationGmt;
        trialDaysCounter = source.trialDaysCounter;
        trialTimestamp = source.trialTimestamp;
        serverInfo = source.serverInfo;
        customJson = source.customJson;
        rewardedTrial = source.rewardedTrial;
        openCounter = source.openCounter;
        serverVersionCheckTimestamp = source.serverVersionCheckTimestamp;
        invalidateAll();
    }

    public boolean isMainInfoAvailable() {
        return mainInfo != null;
    }

    /** The info in the collection that this copy follows; set by the task of syncToMainInfo. */
    public LandscapeInfo getMainInfo() {
        if (mainInfo == null) throw new IllegalStateException("Main info missing, id=" + id);
        return mainInfo;
    }

    /**
     * A task that makes this info a copy of the collection's info of the same id, on the thread
     * the task runs on, and keeps it one: each change applied to the main info is copied here and
     * applied. It fails when the collection has no such info.
     */
    public Task2 syncToMainInfo() {
        return new SyncTask();
    }

    private final class SyncTask extends Task2 {
        @Override
        protected void doStart() {
            ThreadController thread = getThreadController();
            Platform.getMainThread().post(() -> {
                LandscapeInfo main = LandscapeInfoCollection.getOrNull(id);
                LandscapeInfo snapshot = main == null ? null : main.copy();
                if (mainInfoListener != null) mainInfoListener.main.onChange.remove(mainInfoListener);
                mainInfoListener = main == null ? null : new MainInfoListener(main, thread, LandscapeInfo.this);
                if (main != null) main.onChange.add(mainInfoListener);
                thread.post(() -> {
                    if (main == null) {
                        errorFinish(new RsError("infoMissing", "Landscape info missing, id=" + id));
                        return kotlin.Unit.INSTANCE;
                    }
                    mainInfo = main;
                    assign(snapshot);
                    apply();
                    done();
                    return kotlin.Unit.INSTANCE;
                });
                return kotlin.Unit.INSTANCE;
            });
        }
    }

    private static final class MainInfoListener implements EventListener<Object> {
        private final LandscapeInfo main;
        private final ThreadController thread;
        private final WeakReference<LandscapeInfo> infoRef;

        MainInfoListener(LandscapeInfo main, ThreadController thread, LandscapeInfo info) {
            this.main = main;
            this.thread = thread;
            this.infoRef = new WeakReference<>(info);
        }

        @Override
        public void onEvent(Object event) {
            LandscapeInfo info = infoRef.get();
            if (info == null) {
                Platform.getMainThread().post(() -> {
                    main.onChange.remove(this);
                    return kotlin.Unit.INSTANCE;
                });
                return;
            }
            LandscapeInfo snapshot = main.copy();
            LandscapeInfoDelta d = (LandscapeInfoDelta) ((DeltaEvent) event).getDelta();
            thread.post(() -> {
                info.assign(snapshot);
                info.delta = d;
                info.apply();
                return kotlin.Unit.INSTANCE;
            });
        }
    }

    public static boolean isNative(String id) {
        return NativeLandscapeIds.isNative(id);
    }

    /** Comes with the app. */
    public boolean isNative() {
        return isNative(id);
    }

    /** Locked for free users: the landscape server marks it premium. */
    public boolean isPremium() {
        return serverInfo != null && serverInfo.isPremium();
    }

    /** Downloaded from the landscape server. */
    public static boolean isRemote(String id) {
        return id != null && (id.startsWith("http://") || id.startsWith("https://"));
    }

    /** Made on this device and kept in a folder or file of its own. */
    public static boolean isLocal(String id) {
        return id != null && id.startsWith("file://");
    }

    /** Kept in a document of the user's storage. */
    public static boolean isContentUrl(String id) {
        return id != null && id.startsWith("content://");
    }

    /** The same landscape under one id whatever url form it was given in. */
    public static String normalizeId(String id) {
        if (!isRemote(id)) return id;
        String shortId = rs.core.file.ShortIdParser.INSTANCE.parse(id);
        return shortId == null ? id : LandscapeServer.resolveFenneRenId(shortId);
    }

    public enum LikeStatus {
        NONE(0), LIKE(1), DISLIKE(2);

        private final int status;

        LikeStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }

        public static LikeStatus fromInt(int status) {
            for (LikeStatus value : values()) {
                if (value.status == status) return value;
            }
            return NONE;
        }
    }

    /** The user's own transform of the landscape for one orientation; null transform when none. */
    public static final class OrientationInfo {
        private LandscapeTransform transform;

        public LandscapeTransform getTransform() {
            return transform;
        }

        public void setTransform(LandscapeTransform value) {
            transform = value;
        }

        OrientationInfo copy() {
            OrientationInfo result = new OrientationInfo();
            if (transform != null) result.transform = new LandscapeTransform(transform);
            return result;
        }

        public String toJsonString() {
            Map<String, JsonElement> map = new HashMap<>();
            if (transform != null) {
                Map<String, JsonElement> t = new HashMap<>();
                transform.writeJson(t);
                map.put("transform", new JsonObject(t));
            }
            return JsonHelper.encodeElement(new JsonObject(map));
        }

        public static OrientationInfo fromJsonStringOrNull(String text) {
            JsonObject json = JsonHelper.parseJsonObjectSafe(text);
            if (json == null) return null;
            OrientationInfo result = new OrientationInfo();
            JsonObject t = JsonHelper.getObjectAtPath(json, "transform");
            if (t != null) result.transform = LandscapeTransform.Companion.fromJson(t);
            return result;
        }
    }

    /** The landscape's files changed on disk (a new sky mask): its next open loads them again. */
    public boolean reloadPending;
}
