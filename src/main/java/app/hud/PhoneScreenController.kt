/*
 * Builds the phone HUD's panels once in createChildren and places them in doLayout from two edges.
 * The header, forecast, messages, info flow and the column of shown round buttons go from the top
 * down. The bottom panel, live button, precipitation chance, view buttons and actions panel go
 * from the bottom up. While the HUD is on the stage, a frame listener compares the round buttons'
 * visibility with the snapshot from the last layout and invalidates on any difference.
 */
package app.hud

import app.header.Header
import app.header.HeaderLocationController
import current.CurrentWeatherPanel
import forecast.ForecastSource
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.pixi.DisplayObject
import view.AppView

/**
 * Landscape HUD for phones: the header with the location button at the top, the forecast and
 * the info flow under it, a column of round buttons (alert, radar, weather report, landscapes,
 * landscape actions) at the side, the view buttons and the precipitation chance over the time
 * line at the bottom, with the live button beside it.
 */
class PhoneScreenController(view: AppView) : LandscapeHud(view) {
    /**
     * These are set in createChildren, which the base class calls from doInit, so doLayout and
     * disposal need it to have run first.
     */
    private lateinit var headerController: HeaderLocationController
    private lateinit var infoFlow: InfoFlowController
    private lateinit var liveController: LiveButtonController
    private lateinit var viewButtons: LandscapeViewButtonsController
    private lateinit var precipitationChance: PrecipitationChance
    private val roundButtons = ArrayList<RsButton>()
    private var debugPanel: DebugPanel? = null
    /**
     * Each round button's visibility, in roundButtons order, as of the last layout; it is empty
     * before that, so any earlier frame forces a layout.
     */
    private var shownButtons = emptyList<Boolean>()

    /** A round button shows or hides itself (the alert button, when alerts come): the column is laid out again. */
    private val frameListener = rs.core.event.EventListener<Any?> {
        // Lists compare element by element: when the alert button appears, [false, true, true,
        // true, true] becomes [true, ...], which invalidates once, and the new layout updates the
        // snapshot.
        if (roundButtons.map { it.isVisible() } != shownButtons) invalidate()
    }

    override fun createChildren() {
        val hostView = getHostView()
        val headerView = Header(Header.Host(model.LocationModel(getLandscapeWindow(), 0)))
        header = headerView
        headerController = HeaderLocationController(headerView)
        addChild(headerView)
        headerController.setupSkin()
        headerView.addChild(headerView.moreButton)

        // The current conditions lead the forecast's days.
        val weather = getView().getModel().getLocationWeather()
        // Setting this first makes every later getForecastController call return this controller
        // rather than build the default one.
        setForecastController(ForecastController(this, CurrentWeatherPanel(weather), ForecastSource(weather)))
        addChild(getForecastController().getPanel())
        // The weather's load error, under the forecast.
        setMessagesController(MessagesController(getView()))
        addChild(getMessagesController().getView())
        infoFlow = InfoFlowController(this)
        addChild(infoFlow.getRoot())
        precipitationChance = PrecipitationChance(this)
        addChild(precipitationChance.getContainer())

        radarButton = RadarButton(hostView)
        reportWeatherButton = ReportWeatherButton(getView())
        // The order added here is the column's top-to-bottom order in doLayout.
        roundButtons.add(AlertButton(hostView))
        roundButtons.add(radarButton)
        roundButtons.add(reportWeatherButton)
        roundButtons.add(LandscapeButton(getView()))
        roundButtons.add(LandscapeActionsButton(hostView))
        for (button in roundButtons) addChild(button)
        addChild(getActionsPanel())

        viewButtons = LandscapeViewButtonsController(this)
        addChild(viewButtons.rootSprite)
        addChild(getBottomPanel())
        getTimeBar().addChild(getTimeline())
        liveController = LiveButtonController(this)
        addChild(liveController.getContainer())

        debugPanel = DebugPanel(getView()).also { it.attach() }
    }

    override fun doLayout() {
        // The base class sizes the nest and overlay and dispatches onLayout even when the early
        // return below skips the rest.
        super.doLayout()
        val scale = requireStage().getUiManager().getScale()
        val gap = 8 * scale
        val width = getWidth()
        val height = getHeight()
        // At zero width the location button's width would come out negative.
        if (width == 0f || height == 0f) return

        val headerView = header as Header
        // With scale 2, width 800 and buttonWidth 96, gap is 16 and the location button is 672
        // wide. The more button sits at x 672, so with the header at x 16 it ends at 784, one gap
        // from the edge.
        headerView.getLocationButton().setSize(width - 2 * gap - headerView.buttonWidth, 48 * scale)
        headerView.moreButton.setSize(headerView.buttonWidth, 48 * scale)
        headerView.moreButton.setX(width - 2 * gap - headerView.buttonWidth)
        headerView.update()
        headerView.setX(gap)
        headerView.setY(gap)
        // The header's bottom edge, which is 112 with scale 2.
        val top = gap + 48 * scale

        val forecast = getForecastController().getPanel()
        forecast.validate()
        forecast.setX(gap)
        forecast.setY(top)

        // The round buttons stand in a column at the end of the screen, the shown ones only.
        shownButtons = roundButtons.map { it.isVisible() }
        var buttonY = top
        for (button in roundButtons) {
            // A hidden button takes no slot, so the column closes up.
            if (!button.isVisible()) continue
            button.validate()
            button.setX(width - gap - button.getWidth())
            button.setY(buttonY)
            buttonY += button.getHeight() + gap
        }

        val bottom = getBottomPanel()
        bottom.setWidth(width)
        bottom.validate()
        bottom.setX(0f)
        bottom.setY(height - bottom.getHeight())

        val live = liveController.getContainer()
        live.validate()
        // Expanded, the live button ends one gap from the right edge; collapsed, it starts at that
        // edge, just out of view.
        liveController.setExpandedX((width - gap - live.getWidth()).toInt())
        liveController.setCollapsedX(width.toInt())
        live.setY(bottom.getY() - live.getHeight() - gap)

        // Tracks the top edge of what is already placed, moving up as each block is stacked.
        var above = bottom.getY() - gap
        val chance = precipitationChance.getContainer()
        if (chance.isVisible()) {
            chance.validate()
            chance.setX(gap)
            chance.setY(above - chance.getHeight())
            above = chance.getY() - gap
        }
        viewButtons.rootSprite.setX(gap)
        // The view buttons are taken to be 48 × scale high.
        viewButtons.rootSprite.setY(above - 48 * scale)

        getMessagesController().setTop(forecast.getY() + forecast.getHeight() + gap)
        getMessagesController().getView().setX(gap)
        infoFlow.layoutPanels(forecast.getY() + forecast.getHeight() + gap)
        // The landscape's actions, in a row over the view buttons.
        val actions = getActionsPanel()
        actions.setWidth(width - 2 * gap)
        actions.validate()
        actions.setX(gap)
        actions.setY(viewButtons.rootSprite.getY() - actions.getHeight() - gap)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        getRenderer().frameSignal.add(frameListener)
    }

    override fun doStageRemoved() {
        // Safe calls, since the stage may already be gone here.
        getStage()?.getRenderer()?.frameSignal?.remove(frameListener)
        super.doStageRemoved()
    }

    override fun getFocusedButton(): DisplayObject? = roundButtons.find { it.isFocused() }

    /**
     * Drops the sub-controllers' subscriptions before the base class disposes the children.
     */
    override fun doBeforeChildrenDispose() {
        debugPanel?.detach()
        liveController.dispose()
        infoFlow.unbind()
        precipitationChance.unsubscribe()
        getForecastController().dispose()
        getMessagesController().dispose()
        super.doBeforeChildrenDispose()
    }
}
