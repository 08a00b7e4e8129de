package yo.tv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * The root of the TV's screens: the TV screen (TvFragment) at the bottom, with what opens over it
 * on the child back stack.
 */
class TvRootFragment : Fragment() {
    private var containerId = View.generateViewId()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let { containerId = it.getInt("containerId", containerId) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("containerId", containerId)
    }

    /** Set once the TV screen shows its landscape. */
    var isContentShown = false
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).also { it.id = containerId }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().add(containerId, TvFragment()).commit()
        }
    }

    fun tvFragment(): TvFragment? = childFragmentManager.findFragmentById(containerId) as? TvFragment

    fun onContentShown() {
        isContentShown = true
    }

    /** Goes back to the TV screen, closing what was opened over it. */
    fun resetRoot() {
        if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }
}
