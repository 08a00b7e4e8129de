/*
 * Shows the location's name and its clock time in a bar and keeps both current. One listener is
 * subscribed to three signals of the view's moment model: the model itself, its clock and its
 * location. Any of these signals reruns update, which rewrites both labels and invalidates the
 * bar. dispose removes that listener from the same three signals before it disposes the bar.
 */
package app.hud

import app.time.TimeUtils
import rs.core.event.EventListener
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.pixi.DisplayObject
import view.AppView
import widget.UiContainer

/**
 * The tablet HUD's top bar: the name of the shown location (it follows the location's changes)
 * and, beside it, the time there, with
 * the time line under them once [TopBar.setTimeline] hands it in.
 */
class TopBarController(private val view: AppView) {
    private val timePanel = TimePanel()
    /**
     * Must stay below timePanel, because Kotlin runs property initializers in order and TopBar's
     * init adds the outer timePanel as a child, so timePanel has to be set first.
     */
    private val bar = TopBar()
    /**
     * A single listener serves all three signals, so any change rewrites both labels; dispose
     * removes this same instance.
     */
    private val momentListener = EventListener<Any?> { update() }

    init {
        view.getModel().getMomentModel().onChange.add(momentListener)
        view.getModel().getMomentModel().clock.onChange.add(momentListener)
        view.getModel().getMomentModel().location.changeEvent.add(momentListener)
        // Fills the labels at once instead of waiting for the first change.
        update()
    }

    fun getBar(): TopBar = bar

    fun getTimePanel(): TimePanel = timePanel

    private fun update() {
        val model = view.getModel().getMomentModel()
        // A location without main info shows an empty title.
        bar.title.setText(model.location.getMainInfo()?.getName() ?: "")
        timePanel.label.setText(TimeUtils.formatClock(model.clock.getTime()))
        bar.invalidate()
    }

    fun dispose() {
        view.getModel().getMomentModel().onChange.remove(momentListener)
        view.getModel().getMomentModel().clock.onChange.remove(momentListener)
        view.getModel().getMomentModel().location.changeEvent.remove(momentListener)
        bar.dispose()
    }

    inner class TopBar : UiContainer() {
        internal val title = label()
        private var timeline: DisplayObject? = null
        private var expanded = false
        private var titleWidth = 0f

        init {
            addChild(title)
            addChild(timePanel)
        }

        fun setTimeline(value: DisplayObject) {
            timeline = value
            invalidate()
        }

        fun setExpanded(value: Boolean) {
            expanded = value
            invalidate()
        }

        fun setTitleWidth(value: Float) {
            titleWidth = value
            invalidate()
        }

        override fun doLayout() {
            title.setX(0f)
            title.setMinWidth(titleWidth)
            title.validate()
            title.setY((getHeight() - title.getHeight()) / 2)
            timePanel.validate()
            // The panel sits after the title plus its start margin and is centered vertically. For
            // example, a title 120 wide, marginStart 8, a bar 40 high and a panel 20 high give x =
            // 128 and y = 10.
            timePanel.setX(title.getWidth() + timePanel.marginStart)
            timePanel.setY((getHeight() - timePanel.getHeight()) / 2)
        }
    }

    /** The time at the location. */
    class TimePanel : UiContainer() {
        internal val label = label()
        var marginStart = 0
        var marginEnd = 0
        private var tvMode = false
        private var animated = true

        init {
            addChild(label)
        }

        fun setTvMode(value: Boolean) {
            tvMode = value
        }

        fun setAnimated(value: Boolean) {
            animated = value
        }

        override fun doLayout() {
            label.validate()
            // The width adds marginEnd after the label; marginStart is not counted here, because
            // TopBar applies it when placing the panel.
            setSize(label.getWidth() + marginEnd, label.getHeight(), false)
        }
    }

    companion object {
        /**
         * Labels are non-interactive buttons named "RsButtonTransparent", with min height set to 0
         * after init; the bars center each label vertically by its own height.
         */
        internal fun label(): RsButton {
            val label = RsButton()
            label.setName("RsButtonTransparent")
            label.setInteractive(false)
            label.init()
            label.setMinHeight(0f)
            return label
        }
    }
}
