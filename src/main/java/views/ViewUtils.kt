package views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver

object ViewUtils {
    /** A hidden view is GONE and takes no room. */
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    @JvmStatic
    fun layoutInflater(view: View): LayoutInflater = LayoutInflater.from(view.context)

    /** Runs [action] once the view has a size: at once if it is laid out, else after its next layout. */
    @JvmStatic
    fun onLaidOut(view: View, action: () -> Unit) {
        if (view.isLaidOut) {
            action()
            return
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                action()
            }
        })
    }
}
