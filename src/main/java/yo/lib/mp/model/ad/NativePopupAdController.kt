package yo.lib.mp.model.ad

import platform.Action

/** Shows the native splash ad in a popup; onClosed runs when the popup is gone. */
abstract class NativePopupAdController {
    abstract fun openDialog(onClosed: Action?)

    open fun dispose() {}
}
