/*
 * A vertical, centered layout inflated from progress_view. A click on the view becomes an onCancel
 * dispatch, gated by a flag the caller sets.
 */
package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import rs.core.event.EventSignal
import yo.app.R

/**
 * A spinner with a line of text. While cancelable, a tap on it dispatches onCancel.
 */
open class ProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    @JvmField
    val onCancel = EventSignal<Any?>()
    private var cancelable = false

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        View.inflate(context, R.layout.progress_view, this)
        // Taps made while the view is not cancelable are consumed and ignored; the signal carries
        // null.
        setOnClickListener { if (cancelable) onCancel.dispatch(null) }
    }

    fun setText(text: CharSequence?) {
        findViewById<TextView>(R.id.text_view)!!.text = text
    }

    fun setCancelable(cancelable: Boolean) {
        this.cancelable = cancelable
    }

    fun setVisible(visible: Boolean) {
        // Hidden means GONE, so the view takes no space.
        visibility = if (visible) VISIBLE else GONE
    }
}
