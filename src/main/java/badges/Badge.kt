package badges

import rs.core.event.EventSignal
import widget.UiContainer

/**
 * A badge at the bottom of the HUD. It says whether it wants to be shown ([isBadgeVisible]) and
 * sends a [BadgeEvent] through [onChange] when that may have changed; its container shows it
 * while it does. A subclass places its parts and gives its size in [layoutContent].
 */
abstract class Badge : UiContainer() {
    val onChange = EventSignal<BadgeEvent>()

    abstract fun isBadgeVisible(): Boolean

    /** Called by the container once the badge has been made and its listener may follow. */
    open fun start() {
    }

    open fun layoutContent() {
    }

    override fun doLayout() {
        layoutContent()
    }

    override fun doDispose() {
        onChange.removeAll()
        super.doDispose()
    }
}
