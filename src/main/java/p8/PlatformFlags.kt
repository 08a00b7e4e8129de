package p8

object PlatformFlags {
    /**
     * Rain and temperature checks run as WorkManager workers rather than in-process controllers.
     * Off: the build has no temperature worker, so the host runs both controllers.
     */
    var useWorkers = false
}
