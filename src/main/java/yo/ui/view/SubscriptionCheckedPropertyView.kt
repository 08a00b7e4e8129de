/*
 * Builds a row in code from a vertical text column beside a RadioButton. Callers set the title,
 * summary and checked state, and a listener on the button hears the changes.
 */
package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

/** A row of the subscription plans: a title, a summary below it and a check on the right. */
class SubscriptionCheckedPropertyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    private val title = TextView(context)
    private val summary = TextView(context)
    private val check = RadioButton(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        texts.addView(title)
        texts.addView(summary)
        // Zero width with weight 1 lets the text column take all the space the button leaves,
        // which keeps the button at the right edge.
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        // Taps do not toggle the button; its state changes only through setChecked.
        check.isClickable = false
        addView(check)
    }

    fun setTitle(value: String) {
        title.text = value
    }

    fun setSummary(value: String?) {
        summary.text = value
        // A null or empty summary is removed from the layout.
        summary.visibility = if (value.isNullOrEmpty()) GONE else VISIBLE
    }

    fun setChecked(value: Boolean) {
        check.isChecked = value
    }

    fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        check.setOnCheckedChangeListener(listener)
    }
}
