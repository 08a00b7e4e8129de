package wb

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import rs.core.event.EventSignal

/** The fragment that holds the cut-out editor; onFinish is dispatched once its view is there. */
class EventBox : Fragment() {
    @JvmField
    val onFinish = EventSignal<Any?>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onFinish.dispatch(null)
    }
}
