package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

/** A text field that tells its listener when Back closes the keyboard; the listener may keep it. */
class EditTextWithBackListener @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    fun interface OnImeBackListener {
        /** True when the listener handled Back. */
        fun onImeBack(editText: EditTextWithBackListener, text: String): Boolean
    }

    private var imeBackListener: OnImeBackListener? = null

    fun setOnEditTextImeBackListener(listener: OnImeBackListener?) {
        imeBackListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            val listener = imeBackListener
            if (listener != null && listener.onImeBack(this, text?.toString() ?: "")) return true
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
