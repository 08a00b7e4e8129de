package bd

import androidx.fragment.app.Fragment
import yo.ui.view.ProgressView

/** The window's progress view on the fragment's screen; cancelable when it has a cancel label. */
class AndroidProgressView(fragment: Fragment, val okLabel: String?, val cancelLabel: String?, val style: Int) : ProgressView(fragment.requireContext()) {
    init {
        setCancelable(cancelLabel != null)
    }
}
