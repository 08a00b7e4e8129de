package cc

import distribution.Store

/**
 * What this build is: its flavor and release channel, set at start by the host, and the features
 * that follow from them. Defaults are those of a release build.
 */
object AppComponents {
    var releaseChannel = ReleaseChannel.PLAY_STORE
    private var flavor = FlavorType.FREE
    private var processName: String? = null

    val store: Store
        get() = when (releaseChannel) {
            ReleaseChannel.HUAWEI -> Store.HUAWEI
            ReleaseChannel.APPBAZAR -> Store.APPBAZAR
            else -> Store.GOOGLE_PLAY
        }

    fun setFlavor(value: FlavorType) {
        flavor = value
    }

    /** The app's settings as the host set them up at start. */
    private var options: xc.AppOptions? = null

    fun setOptions(value: xc.AppOptions) {
        options = value
    }

    fun getOptions(): xc.AppOptions? = options

    fun setProcessName(value: String) {
        processName = value
    }

    /** The free flavor carries ads and sells subscriptions. */
    fun isMonetized(): Boolean = flavor == FlavorType.FREE

    fun isTestBuild(): Boolean = false

    /** The ongoing notification with the temperature in the status bar. */
    fun hasDashboard(): Boolean = true

    fun supportsStatusBarTemperature(): Boolean = hasDashboard()

    fun isFullBuild(): Boolean = true

    fun isFenneRenEnabled(): Boolean = true

    fun isSaleSupported(): Boolean = isMonetized()

    /** The server host that the app's images are loaded from (the configured domain). */
    val host: String
        get() = app.config.AppComponents.domain()
}
