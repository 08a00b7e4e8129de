/*
 * Wraps at most one child container and sizes itself to that child's laid-out size, falling back
 * to 20 by 20 when there is no child. setChild moves the size-change listener from the old child
 * to the new one, so only the current child can invalidate this container. doLayout sets the
 * layingOut flag for its own duration so that size events raised while it validates the child do
 * not queue another invalidate.
 */
package landscape.ui

import rs.core.event.Event
import rs.core.event.EventListener
import widget.UiContainer

class ChildSizeContainer(
    initialChild: UiContainer?,
) : UiContainer() {
    private var layingOut = false
    private var child: UiContainer? = null

    private val childListener =
        object : EventListener<Event> {
            override fun onEvent(value: Event) {
                // Size changes fired while doLayout is running come from this container's own
                // validate call, so they are ignored to avoid invalidating in the middle of a
                // layout pass.
                if (layingOut) return
                invalidate()
            }
        }

    init {
        initialChild?.let {
            setChild(it)
        }
    }

    fun setChild(child: UiContainer?) {
        // Setting the same instance again is a no-op, so the listener is never added twice to one
        // child.
        if (this.child === child) return
        this.child?.let {
            it.onSizeChange.removeListener(childListener)
            removeChild(it)
        }
        this.child = child
        child?.let {
            addChild(it)
            it.onSizeChange.addListener(childListener)
        }
        invalidate()
    }

    override fun doLayout() {
        layingOut = true
        val child = child
        val contentWidth: Float
        val contentHeight: Float
        if (child != null) {
            // The child is validated first so that getWidth and getHeight report its final size
            // rather than a stale one.
            child.validate()
            contentWidth = child.getWidth()
            contentHeight = child.getHeight()
            // Moving the child by its own pivot puts its visual top-left at this container's
            // origin, so the copied size covers it exactly.
            child.setX(child.getPivotX())
            child.setY(child.getPivotY())
        } else {
            contentWidth = 20f
            contentHeight = 20f
        }
        setSize(contentWidth, contentHeight, false)
        layingOut = false
    }
}
