package adrequest

/**
 * The result of an ad load: the network's error code, or -1 when the ad loaded. The code reads the
 * same under both names.
 */
class AdError {
    var code = -1

    var errorCode: Int
        get() = code
        set(value) {
            code = value
        }
}
