package nc

import android.content.Intent
import android.service.dreams.DreamService
import android.view.View
import androidx.fragment.app.Fragment
import app.storage.StorageRequestCallback
import app.window2.AndroidWindow
import rs.core.log
import yo.activity.MainActivity
import yo.lib.mp.model.ad.NativePopupAdController

/**
 * The screensaver's landscape window. Its role (2) makes it start at home and leave the main
 * screen's guides and fragment alone; what the main screen would open, it leaves to the app.
 */
class DaydreamWindow(private val dream: DreamService, view: View) : AndroidWindow(dream, view, "daydream") {
    init {
        pauseLevel = 2
        // The screensaver has none of the app's fragments: a bare one stands for the main screen's.
        fragment = Fragment()
    }

    /** A screensaver shows no ads. */
    override fun createNativePopupAdController(): NativePopupAdController? = null

    override fun onWindowSetup() {
        log("DaydreamWindow.onWindowSetup()")
    }

    override fun dispatchAction(action: Int) {
        log("DaydreamWindow.dispatchAction($action)")
    }

    /** A screensaver can't ask for permissions: the answer is no. */
    override fun requestPermissions(permissions: Array<out String>?, callback: StorageRequestCallback) {
        callback.invoke(false)
    }

    /** Leaves the screensaver for the app's main screen. */
    fun openAbstract() {
        val intent = Intent(dream, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        dream.startActivity(intent)
        dream.finish()
    }
}
