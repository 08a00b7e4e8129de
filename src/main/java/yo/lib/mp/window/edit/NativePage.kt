package yo.lib.mp.window.edit

/**
 * A wizard page shown by the platform (a native screen or dialog over the window) rather than in
 * the GL stage; it has no title or next button of its own.
 */
abstract class NativePage : Page() {
    init {
        isNextButtonRequired = false
        showTitle = false
    }
}
