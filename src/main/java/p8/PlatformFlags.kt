package p8

object PlatformFlags {
    /** Rain and temperature checks run as WorkManager workers rather than in-process controllers. */
    var useWorkers = true
}
