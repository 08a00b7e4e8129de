package distribution

/** The store that the app was distributed through. */
enum class Store {
    GOOGLE_PLAY,
    HUAWEI,
    RUSTORE,
    APPBAZAR,
    AMAZON
}
