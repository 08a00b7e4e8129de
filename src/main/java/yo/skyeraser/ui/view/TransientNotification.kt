package yo.skyeraser.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/** A hint over the editor: transient hints let touches through, a persistent one takes them. */
class TransientNotification @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    fun showTransient() {
        isClickable = false
    }

    fun showPersistent() {
        isClickable = true
    }
}
