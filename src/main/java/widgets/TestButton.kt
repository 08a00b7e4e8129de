package widgets

import android.app.Activity
import android.view.View
import android.widget.PopupMenu
import rs.core.event.EventQueue
import rs.core.event.EventSignal
import rs.lib.mp.gl.ui.RsButton

/**
 * A button whose style is named by the [skinName] property, which subclasses override. It can also
 * pop a list of choices up at a view ([show]): [results] gets the index of the picked one.
 */
open class TestButton : RsButton() {
    open var skinName: String = ""

    /** The index of the choice that is picked in the popup of [show]. */
    val results = EventSignal<Int>()
    private val closed = EventQueue()
    private var popup: PopupMenu? = null

    override fun getStyleName(): String? = skinName.ifEmpty { super.getStyleName() }

    override fun setStyleName(value: String?) {
        skinName = value ?: ""
    }

    /** Fires when the popup closes, picked or not. */
    fun completion(): EventQueue = closed

    /** Pops [choices] up at [anchor]; the listeners of [results] from before this call are dropped. */
    fun show(activity: Activity, anchor: View, choices: List<String>) {
        stop()
        results.removeAll()
        val menu = PopupMenu(activity, anchor)
        choices.forEachIndexed { index, label -> menu.menu.add(0, index, index, label) }
        menu.setOnMenuItemClickListener { results.dispatch(it.itemId); true }
        menu.setOnDismissListener {
            popup = null
            closed.dispatch()
        }
        popup = menu
        menu.show()
    }

    fun stop() {
        popup?.dismiss()
    }

    fun release() {
        stop()
        results.removeAll()
        closed.removeAll()
    }
}
