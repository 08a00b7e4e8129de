/*
 * Hosts the badges and shows only those that report themselves visible. doInit creates the three
 * badges. start then starts each badge, subscribes to its change events and adds the visible ones,
 * so start must follow doInit. The shared listener adds or removes a badge whenever that badge
 * reports a change.
 */
package badges

import layout.Layout
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.ui.LayoutContainer as ScreenContainer
import display.CopyrightBar as GameView

class BadgeContainer(private val view: GameView): ScreenContainer(createModel()) {
    private val badges = ArrayList<Badge>()
    private var animator = BadgeAnimator(this)
    private val badgeEventListener = rs.core.event.EventListener(onBadgeChange())
    
    override fun doDispose() {
        for (badge in this.badges) {
            badge.onChange.remove(this.badgeEventListener)
            if (!badge.isDisposed()) {
                badge.dispose()
            }
        }
        this.badges.clear()
        if (this.animator.isRunning()) {
            this.animator.cancel()
        }
        super<ScreenContainer>.doDispose()
    }
    
    override fun doInit() {
        super<ScreenContainer>.doInit()
        this.badges.add(HolidayBadge(this.view))
        this.badges.add(EggHuntBadge(this.view))
        this.badges.add(PlatformBadge(this.view))
    }
    
    /**
     * Resets x to 0, then slides the container with the animator aimed at the landscape view:
     * direction 1 when value is true, 2 otherwise.
     */
    fun layoutBadges(value: Boolean) {
        val thing = this.view.getLandscapeView()
        this.setX(0f)
        this.animator.setTarget(thing)
        this.animator.setDirection(
            if (value) 1
            else 2
        )
        this.animator.start()
    }
    
    fun start() {
        for (badge in this.badges) {
            badge.start()
            badge.onChange.add(this.badgeEventListener)
            if (badge.isBadgeVisible()) {
                this.addChild(badge)
            }
        }
    }
    
    private fun onBadgeChange(): (Any?) -> Unit {
        return fun(e: Any?) {
            // Only BadgeEvent payloads are expected here; any other event makes the cast throw.
            val badge = (e as BadgeEvent).badge
            DisplayUtil.toggleChild(this, e.badge, badge.isBadgeVisible())
        }
    }
    
    companion object {
        private fun createModel(): Layout {
            return Layout()
        }
    }
}
