/*
 * Shows a holiday badge made of an icon and a day counter, both driven by the number of days
 * between now, in the moment's time zone, and a target date chosen in update. update recomputes
 * visibility, which sub-views show and the counter text. It runs at construction, on full moment
 * changes and on clock changes. Layout then depends on whether the icon is visible.
 */
package badges

import app.moment.weather.MomentModelDelta
import j8.CalendarFactory
import label.LabelFactory
import app.time.TimeUtils
import rs.core.event.DeltaEvent
import display.CopyrightBar as GameView

class HolidayBadge(private val view: GameView): Badge() {
    private var isVisible = false
    private val momentListener: rs.core.event.EventListener<DeltaEvent>
    private val stageListener: rs.core.event.EventListener<Any?>
    private val label: rs.lib.mp.pixi.Sprite
    private val countLabel: label.TextLabel
    private var countLabelHeight = 0f
    
    init {
        this.momentListener = rs.core.event.EventListener(
            fun(e: DeltaEvent) {
            val delta = e.delta as MomentModelDelta
            // Partial moment deltas are ignored; only a delta with all set triggers update.
            if (!delta.all) return
            this.update()
        }
        )
        this.stageListener = rs.core.event.EventListener(
            fun(e: Any?) {
            this.update()
        }
        )
        val platform = geometry.DebugFlags.getRoot()
        this.label = rs.lib.mp.pixi.Sprite(platform.getAtlas().getTexture("holy"))
        this.addChild(this.label)
        val stage = view.getLandscapeView().requireStage()
        val paneHud = stage.getUiManager()
        val topLine = paneHud.getFontManager()
        this.countLabel = LabelFactory.create(topLine.getMediumFont())
        this.countLabel.setText("?")
        this.countLabel.alignment = 0
        val shadow = ca.DropShadow(0x888888, 0.8f)
        shadow.offsetY = 2f
        shadow.offsetX = 2f
        this.countLabel.setShadow(shadow)
        this.addChild(this.countLabel)
        // Scales the icon so 80% of its height matches 89% of the counter's height. Example: a
        // counter 40 high and an icon 100 high give 35.6 / 80 = 0.445, an icon 44.5 high.
        this.countLabelHeight = this.countLabel.getHeight() * 0.89f
        val labelHeight = this.label.getHeight() * 0.8f
        this.label.setScaleX(this.countLabelHeight / labelHeight)
        this.label.setScaleY(this.countLabelHeight / labelHeight)
        val model = this.view.getModelContext().getMomentModel()
        model.onChange.add(this.momentListener)
        model.clock.onChange.add(this.stageListener)
        this.update()
    }
    
    override fun isBadgeVisible(): Boolean {
        return this.isVisible
    }
    
    protected override fun doDispose() {
        val model = this.view.getModelContext().getMomentModel()
        model.clock.onChange.remove(this.stageListener)
        model.onChange.remove(this.momentListener)
        super<Badge>.doDispose()
    }
    
    override fun layoutContent() {
        this.label.setX(0f)
        this.label.setY(0f)
        if (this.label.isVisible()) {
            // The counter is centred at 45% of the icon width and raised by a fifth of the icon
            // height, and the badge takes the icon's size.
            this.countLabel.setX(this.label.getWidth() * 0.45f - this.countLabel.getWidth() / 2)
            this.countLabel.setY(-this.label.getHeight() * 0.2f)
            this.setSize(this.label.getWidth(), this.label.getHeight())
        } else {
            // Without the icon only the counter shows, inset by four times the DPI scale, and the
            // badge takes the counter's size.
            val stageScale = this.requireStage().getUiManager().getDpiScale() * 4
            this.countLabel.setX(stageScale)
            this.countLabel.setY(0f)
            this.setSize(this.countLabel.getWidth(), this.countLabel.getHeight())
        }
    }
    
    /**
     * Refreshes the icon and the day counter for the current local date.
     */
    private fun update() {
        val model = this.view.getModelContext().getMomentModel()
        val timeZone = model.moment.getTimeZone()
        val momentTime = TimeUtils.localNow(timeZone)
        val c = CalendarFactory.create()
        c.clear()
        c.setTime(TimeUtils.localNow(timeZone))
        c.set(2, 11)
        c.set(5, 24)
        val ifDoors = model.location.getInfo().celebratesNewYear()
        // Locations that celebrate New Year switch the target to the date set below.
        if (ifDoors) {
            c.set(2, 11)
            c.set(5, 31)
            // In early January the target is December 31 of the previous year.
            if (TimeUtils.getMonth(momentTime) == 0) {
                c.set(1, TimeUtils.getYear(momentTime) - 1)
            }
        }
        val cTime = c.getTime()
        val day = TimeUtils.getDay(momentTime)
        val open = day == 1 && TimeUtils.getMonth(momentTime) == 0
        val days = TimeUtils.daysBetween(cTime, momentTime)
        // Example: days 3 makes the badge visible and shows the icon with the counter text "3";
        // days 0 or -1 show the icon alone; days 8 hides the badge unless open.
        val inRange = days >= -1 && days <= 7
        this.isVisible = inRange || open
        val showOpen = 1L <= days && days < 8L
        this.label.setVisible(inRange && !open)
        this.countLabel.setVisible(showOpen || open)
        if (showOpen || open) {
            // On January 1 (day 1, month 0) the icon is hidden and the counter shows the current
            // year instead of a day count.
            if (open) {
                this.countLabel.setText(TimeUtils.getYear(momentTime).toString())
            } else {
                this.countLabel.setText(days.toString() + "")
            }
        }
        this.invalidate()
    }
    
    companion object
}
