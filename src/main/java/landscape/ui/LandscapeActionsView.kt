/*
 * Shows the current landscape's actions as a swipeable strip of icon buttons. doInit creates the
 * SwipeController and posts the options subscription. doStageAdded builds the buttons and listens
 * for landscape switches and action changes. Every rebuild ends in invalidate(), and doLayout then
 * places the buttons, stacking up to maxColumns of them vertically, and configures the
 * SwipeController. Each scroll event shifts buttonContainer to the swipe position. The view is
 * visible only when the UiOptions flag is on and the landscape manifest lists actions.
 */
package landscape.ui

import app.hud.LandscapeHud.LandscapeHost
import app.landscape.download.Landscape
import app.landscape.download.LandscapeNest
import app.landscape.download.LandscapeChangeEvent as LandscapeSwitchEvent
import app.reporting.Analytics
import rs.lib.mp.pixi.Container as ButtonContainer
import controls.SwipeController
import rs.lib.mp.gl.ui.RsButton
import geometry.DebugFlags
import geometry.Platform
import app.localization.Localizer
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.ui.UiContainer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UiOptions

abstract class LandscapeActionsView(private val screen: LandscapeHost) : UiContainer() {
    private val clipContainer = ButtonContainer()
    private val buttonContainer = ButtonContainer()
    private val clipRect = Rectangle()
    /**
     * Set from the last button built, and used as both the width and the height of every slot.
     */
    private var buttonWidth = 0f
    private lateinit var swipeController: SwipeController
    /**
     * Cached from UiOptions so that updateVisibility can read it without querying the options
     * again.
     */
    private var actionsVisible = false

    /**
     * Number of buttons stacked vertically when they don't fit on one line; 1 always forces a
     * single line.
     */
    var maxColumns = 2

    private val swipeListener = EventListener<Event> {
        onSwipe()
    }
    private val screenModel: LandscapeNest
        get() = screen.landscapeNest
    private val landscape: Landscape
        get() = screenModel.landscape

    init {
        name = "landActionsContainer"
    }

    private fun onSwipe() {
        updateContentX()
    }

    private val optionsListener = EventListener<Any?> {
        onOptionsChanged()
    }

    private fun unsubscribeOptions() {
        val options = YoModel.options
        options.onChange.removeListener(optionsListener)
    }

    private fun subscribeOptions() {
        updateVisibilityFromOptions()
        val options = YoModel.options
        options.onChange.addListener(optionsListener)
    }

    private fun onActionsChange(value: Any?) {
        rebuildButtons()
    }

    private fun onOptionsChanged() {
        updateVisibilityFromOptions()
    }

    /**
     * Moves the actions listener from the old landscape to the new one, so only the current
     * landscape's action changes trigger a rebuild.
     */
    private fun onLandscapeSwitch(e: Event) {
        val oldLandscape = (e as LandscapeSwitchEvent).oldLandscape
        if (oldLandscape != null) {
            oldLandscape.actionsSignal?.remove(::onActionsChange)
        }
        val newLandscape = e.newLandscape
        if (newLandscape != null) {
            newLandscape.actionsSignal?.add(::onActionsChange)
        }
        refreshButtons()
        updateVisibility()
    }

    private fun refreshButtons() {
        rebuildButtons()
    }

    private fun updateVisibilityFromOptions() {
        actionsVisible = UiOptions.areLandscapeActionsVisible
        // The visibility update is posted to run later instead of running inside this call.
        threadController.post { updateVisibility() }
    }

    /**
     * In RTL the strip is laid out at negative x from the origin, so adding width shifts it to the
     * right edge. For example, width 300 and position -40 give x = 260.
     */
    private fun updateContentX() {
        var dx = swipeController.getPosition()
        if (Localizer.isRtl) {
            dx = width + dx
        }
        buttonContainer.x = Math.floor(dx.toDouble()).toFloat()
    }

    /**
     * Clears all buttons and creates one per action id. If the landscape has no buttons, the
     * container stays empty and doLayout returns early.
     */
    private fun rebuildButtons() {
        buttonContainer.removeChildren()
        val buttonBook = landscape.buttons
        if (buttonBook != null) {
            val myStage = requireStage()
            var scale = myStage.uiManager.dpiScale
            for (action in landscape.actionIds) {
                val button = RsButton()
                button.setFocusable(true)
                var id = action
                val hidden = id.startsWith("#")
                if (hidden && !DebugFlags.showHiddenActions) {
                    // actions prefixed with '#' are only shown when the flag is set
                    continue
                }
                // The '#' is stripped so the sprite lookup and the button name use the bare id.
                if (hidden) {
                    id = id.substring(1)
                }
                button.setStyle("transparent-round-button")
                val bookItem = buttonBook.getSprite(id)
                if (bookItem != null) {
                    // Icons are drawn at half the DPI scale.
                    bookItem.setScale(scale * 0.5f)
                    button.setIcon(bookItem)
                }
                button.layout()
                button.name = id
                // A val copy of the var id, so the click lambda keeps this button's id.
                val itemId = id
                button.clickSignal.add { onActionClick(itemId, it) }
                button.update()
                buttonWidth = button.width
                buttonContainer.addChild(button)
            }
        }
        invalidate()
    }

    /**
     * Runs the action on the landscape first, then reports a "land_action" event with the action
     * id.
     */
    private fun onActionClick(actionId: String, button: RsButton) {
        landscape.performAction(actionId)
        val parameters = HashMap<String?, String?>()
        parameters["id"] = actionId
        Analytics.trackEvent("land_action", parameters)
    }

    fun getScreen(): LandscapeHost = screen

    fun refreshVisibility() {
        updateVisibility()
    }

    /**
     * Visible only if the option flag is on and the manifest has a non-null actions list.
     */
    protected open fun updateVisibility() {
        val actions = if (actionsVisible) landscape.info?.manifest?.actions else null
        setVisible(actions != null)
    }

    override fun getSkinName(): String = "RsSkinnedContainer"

    /**
     * Does nothing when the visibility is already equal to value.
     */
    override fun setVisible(value: Boolean) {
        if (super.isVisible() == value) return
        super.setVisible(value)
    }

    /**
     * Touches are rejected while a swipe is in progress.
     */
    protected override fun canHandleTouch(e: InteractionEvent): Boolean {
        if (!super.canHandleTouch(e)) return false
        if (swipeController.isSwiping()) return false
        return true
    }

    /**
     * Example: width 300, dpiScale 1 (margin 4), buttonWidth 40, 16 buttons, maxColumns 2.
     * itemsPerColumn is (296-20)/40 = 6. Since 648 > 300, realColumns is 2 and rowsPerColumn is 8.
     * Since 328 > 300, gap = (300-4-20-240)/6 = 6.
     */
    override fun doLayout() {
        if (width <= 0) return
        val margin = 4 * requireStage().uiManager.dpiScale
        val buttonCount = buttonContainer.children.size
        if (buttonCount == 0) return
        val availableWidth = width - margin
        // Counts the whole buttons that fit in the width after the margin and half a button. It
        // becomes the swipe controller's visibleCount.
        val itemsPerColumn = ((availableWidth - buttonWidth / 2) / buttonWidth).toInt()
        val realColumns = if (maxColumns == 1 || buttonCount * buttonWidth + margin + margin <= width) {
            1
        } else {
            maxColumns
        }
        // Number of horizontal positions the strip needs.
        val rowsPerColumn = Math.ceil(buttonCount / realColumns.toDouble()).toFloat().toInt()
        // When all slots fit inside the margins, there is only one slot, or no whole button fits,
        // buttons sit flush. Otherwise the leftover width is shared out as a gap after each of the
        // fully visible buttons.
        val gap = if (rowsPerColumn * buttonWidth + margin + margin <= width || rowsPerColumn == 1 || itemsPerColumn == 0) {
            0f
        } else {
            (width - margin - buttonWidth / 2 - buttonWidth * itemsPerColumn) / itemsPerColumn
        }

        val direction = if (Localizer.isRtl) -1 else 1
        // Negated in RTL so the strip grows leftward from the origin.
        var x = margin * direction

        for ((index, e) in buttonContainer.children.withIndex()) {
            val button = e as RsButton
            button.update()
            // Buttons fill the vertical slots first, and x advances only after the last slot. With
            // realColumns 2, indices 0 and 1 share an x, then 2 and 3 share the next one.
            val column = index % realColumns
            // In RTL the button's right edge sits at x.
            button.x = if (Localizer.isRtl) x - buttonWidth else x
            button.y = buttonWidth * column

            if (column == realColumns - 1) {
                x += direction * (buttonWidth + gap)
            }
        }

        // Height is exactly the stacked slots, with no margin.
        height = buttonWidth * realColumns

        clipRect.x = 0f
        clipRect.y = 0f
        // The clip is cleared and reassigned only when the size changed.
        if (clipRect.width != width || clipRect.height != height) {
            clipRect.width = width
            clipRect.height = height
            setClipRect(null)
            setClipRect(clipRect)
        }

        // The view length excludes both margins, and the position is clamped up to the minimum
        // after the new sizes are set.
        swipeController.setColumns(rowsPerColumn)
        swipeController.setItemSize(buttonWidth)
        swipeController.setGap(gap)
        swipeController.visibleCount = itemsPerColumn
        swipeController.setViewLength(width - 2 * margin)
        if (swipeController.getPosition() < swipeController.getMinPosition()) {
            swipeController.setPosition(swipeController.getMinPosition())
        }
        updateContentX()
    }

    /**
     * Skipped if doInit never ran, because swipeController is lateinit. The options unsubscribe is
     * posted, matching the posted subscribe in doInit.
     */
    override fun doDispose() {
        if (isInitialized()) {
            swipeController.scrollSignal.removeListener(swipeListener)
            swipeController.reset()
            swipeController.dispose()
            Platform.getThreadController().post { unsubscribeOptions() }
        }
    }

    /**
     * The SwipeController targets this view and reports scrolls to swipeListener. Inertia is off.
     */
    override fun doInit() {
        super.doInit()
        setInteractive(true)
        setFocusable(true)
        clipContainer.addChild(buttonContainer)
        addChild(clipContainer)
        swipeController = SwipeController()
        swipeController.clipEnabled = true
        swipeController.setName("LandscapeActions")
        swipeController.scrollSignal.addListener(swipeListener)
        swipeController.setInteractive(true)
        swipeController.bounce = true
        swipeController.clipEnabled = true
        swipeController.setInertia(false)
        swipeController.setTarget(this)
        Platform.getThreadController().post { subscribeOptions() }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Runs here because rebuildButtons calls requireStage.
        refreshButtons()
        screenModel.changeDispatcher.add(::onLandscapeSwitch)
        landscape.actionsSignal.add(::onActionsChange)
    }

    /**
     * Removes the same two listeners that doStageAdded added.
     */
    override fun doStageRemoved() {
        screenModel.changeDispatcher.remove(::onLandscapeSwitch)
        landscape.actionsSignal.remove(::onActionsChange)
    }
}
