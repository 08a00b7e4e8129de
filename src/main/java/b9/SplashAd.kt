package b9

/** The ad shown over the splash screen at start. */
class SplashAd {
    /** A pending request to show it. */
    class Request
}
