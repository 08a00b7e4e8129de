package yo.lib.mp.model;

import app.json.upload.JsonHelper;
import rs.core.task.Task2;
import yo.lib.mp.model.landscape.LandscapeFileRepository;
import yo.lib.mp.model.landscape.LandscapeRepository;
import yo.lib.mp.model.landscape.NativeLandscapeIds;
import yo.lib.mp.model.landscape.RandomLandscapeController;

/**
 * The landscapes of the model: their stored infos and options (loaded with the model) and the
 * random landscape. Written in Java so that Kotlin callers may use both the property and the setter
 * forms.
 */
public final class LandscapeManager {
    public static final String RANDOM_ID = "#random";

    private final LandscapeRepository repository = new LandscapeRepository();
    private RandomLandscapeController randomController;
    private LandscapeFileRepository diskRepo = new LandscapeFileRepository();

    /** The village: the landscape of every location that has no other. */
    public String getDefaultLandscapeId() {
        return NativeLandscapeIds.ID_LANDSCAPE_CLASSIC;
    }

    /** Reads the stored landscape infos; null once they were read. */
    public Task2 getLoadTask() {
        return repository.getLoadTask();
    }

    public void start() {
        repository.start();
    }

    /** Takes the landscape options read with the model: the random landscape's state. */
    public void afterYoModelLoaded() {
        if (randomController != null) randomController.readJson(repository.getOptionsJson());
    }

    /** Stores the landscape options (the random landscape's state) in the background. */
    public void saveOptions() {
        if (randomController == null) return;
        new LandscapeRepository.WriteOptionsJsonTask(JsonHelper.encodeElement(randomController.toJson())).start();
    }

    public RandomLandscapeController getRandomController() {
        if (randomController == null) throw new IllegalStateException("Random landscape controller is not set");
        return randomController;
    }

    public void setRandomController(RandomLandscapeController value) {
        randomController = value;
    }

    /** The landscape to show for the id: the random one's current landscape for "#random". */
    public String resolveLandscapeIdOrNull(String landscapeId) {
        if (RANDOM_ID.equals(landscapeId)) return randomController == null ? null : randomController.getCurrentId();
        return landscapeId;
    }

    /** As resolveLandscapeIdOrNull, with the default landscape where there is none. */
    public String resolveLandscapeId(String landscapeId) {
        String result = resolveLandscapeIdOrNull(landscapeId);
        return result == null ? getDefaultLandscapeId() : result;
    }

    /**
     * The landscape chosen for the location ("#home" and other abstract ids resolved): its own, "#random",
     * or the default; null for a location not known.
     */
    public String findLandscapeIdForLocationId(String locationId) {
        app.location.LocationInfo info = app.location.LocationInfoCache.find(YoModel.INSTANCE.getLocationManager().resolveId(locationId));
        if (info == null) return null;
        return info.getLandscapeId() == null ? getDefaultLandscapeId() : info.getLandscapeId();
    }

    /** The landscape to show for the location, "#random" resolved to its current landscape. */
    public String resolveLandscapeIdForLocationId(String locationId) {
        return resolveLandscapeId(findLandscapeIdForLocationId(locationId));
    }

    /** Where the user's own landscapes are written: the app's files, or the storage folder the user picked. */
    public LandscapeFileRepository getDiskRepo() {
        return diskRepo;
    }

    public void setDiskRepo(LandscapeFileRepository value) {
        diskRepo = value;
    }
}
