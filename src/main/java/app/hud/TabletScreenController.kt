/*
 * Lays out a wide-screen HUD on top of LandscapeHud. It stacks a top bar, a timeline, an inspector
 * panel, a row of round buttons, the forecast panel, the precipitation-chance box, a drawer and
 * messages from top to bottom. createChildren builds the controllers and the button row and
 * subscribes the listeners. doLayout sizes and places everything and records the hidden and
 * visible positions of the buttons and the forecast, which onHudTransition interpolates between.
 * doBeforeChildrenDispose reverses the subscriptions and disposes the controllers. Button and
 * option listeners post their work to the thread controller instead of acting inside the callback.
 */
package app.hud

import current.CurrentWeatherPanel
import config.AppFlags
import geometry.DebugFlags
import geometry.Platform
import forecast.ForecastSource
import app.math.Vector2
import rs.lib.mp.gl.ui.RsButton
import oc.AppHost
import layout.HorizontalLayout
import app.localization.Localizer
import range.RangeFactory
import rs.core.event.EventListener
import rs.core.severe
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.ui.LayoutContainer
import view.AppView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions

class TabletScreenController(view: AppView) : LandscapeHud(view) {

    /**
     * Set once in createChildren from the gap and the screen margins, then used as the left, right
     * and top inset throughout doLayout.
     */
    private var paddingX = 0
    private var paddingY = 0
    private lateinit var tvButtons: Container
    /**
     * These four endpoints are written by doLayout and read by onHudTransition; until the first
     * layout they are zero.
     */
    private var buttonsVisibleX = 0f
    private var buttonsHiddenX = 0f
    private var forecastVisibleY = 0f
    private var forecastHiddenY = 0f

    private var eggButton: RsButton? = null
    private var locationButton: LocationButton? = null
    /**
     * Attached at the end of createChildren and detached in doBeforeChildrenDispose.
     */
    private val debugPanel = DebugPanel(view)

    // Screen margins, a fraction of the screen size
    private val screenMargins = Vector2(0f, 0f)
    /**
     * An options change posts invalidateLayout instead of relaying out inside the change callback.
     */
    private val optionsListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            getThreadController().post { invalidateLayout() }
        }
    }
    private val reloadListener = ReloadListener(view)
    private val settingsListener = SettingsListener(view)
    private val menuListener = TopMenuListener(view)
    private val eggListener = object : EventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            Platform.getThreadController().post { getApp().getRouter().showEasterEgg() }
        }
    }
    private val landscapeListener = LocationListener(view)
    /**
     * isDisposed is checked inside the posted block because the controller can be disposed between
     * the click and the moment the post runs.
     */
    private var locationButtonListener: EventListener<RsButton> = object : EventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            Platform.getThreadController().post {
                if (isDisposed) return@post
                val id = getApp().getLocationModel().getManager().getSelectedLocation().getId()
                getApp().getRouter().openLocation(id)
            }
        }
    }

    /**
     * Undoes what createChildren set up: home panel subscription, location click listener, the
     * controllers, the precipitation resize listener and weather subscription, and the debug
     * panel; then hands off to the superclass.
     */
    override fun doBeforeChildrenDispose() {
        val homePanel = getHomePanel()
        if (homePanel != null) {
            homePanel.onAction.unsubscribe(getHomePanelListener())
            homePanel.dispose()
            setHomePanel(null)
        }

        val locationButton = locationButton
        locationButton?.onClick?.remove(locationButtonListener)

        getTopBarController().dispose()
        getTimelineController().dispose()
        getForecastController().dispose()
        getInspectorController().dispose()
        getDrawerController().dispose()
        getMessagesController().dispose()
        getPrecipitationChance().getContainer().onResize.remove(getPrecipitationListener())
        getPrecipitationChance().unsubscribe()
        debugPanel.detach()
        // Removal is posted just as the add in createChildren is posted, so both run through the
        // thread controller in order.
        Platform.getThreadController().post { YoModel.options.onChange.remove(optionsListener) }
        super.doBeforeChildrenDispose()
    }

    override fun createChildren() {
        val stage = requireStage()
        getRoot().setClipChildren(true)
        val uiScale = stage.getUiManager().getScale()
        // Margins are 2.5% of the screen size on each axis; a 1920-wide screen gives a horizontal
        // margin of 48.
        screenMargins.getValues()[0] = AppFlags.getScreenWidth() * 0.025F
        screenMargins.getValues()[1] = AppFlags.getScreenHeight() * 0.025F
        val gap = 8 * uiScale
        horizontalGap = gap
        verticalGap = gap
        // The padding is the larger of the gap and the margin, truncated; with uiScale 2 the gap
        // is 16, so a 48 margin wins, while on a narrow screen the gap does.
        paddingX = RangeFactory.coerceAtLeast(gap, screenMargins.getValues()[0]).toInt()
        paddingY = RangeFactory.coerceAtLeast(verticalGap, screenMargins.getValues()[1]).toInt()
        setTopBarController(TopBarController(getView()))
        setTimelineController(TimelineController(this))
        val weather = getView().getModel().getLocationWeather()
        val currentPanel = CurrentWeatherPanel(weather)
        currentPanel.compact = true
        currentPanel.setInteractive(true)
        val forecastSource = ForecastSource(weather)
        setForecastController(ForecastController(this, currentPanel, forecastSource))
        setInspectorController(InspectorController(this))
        setDrawerController(DrawerController(this))
        setPrecipitationChance(PrecipitationChance(this))
        // The resize listener registered here is removed in doBeforeChildrenDispose before the
        // precipitation box is unsubscribed.
        getPrecipitationChance().getContainer().onResize.add(getPrecipitationListener())
        setBackground(Container())
        getRoot().addChild(getBackground())
        getRoot().addChild(getTimelineController().getView())
        setMessagesController(MessagesController(getView()))
        getTopBarController().getBar().setTimeline(getTimelineController().getView())
        getRoot().addChild(getTopBarController().getBar())
        val timePanel = getTopBarController().getTimePanel()
        timePanel.setTvMode(true)
        timePanel.marginStart = (10 * uiScale).toInt()
        timePanel.marginEnd = 0
        timePanel.setAnimated(false)
        val buttonsLayout = HorizontalLayout()
        buttonsLayout.setGap(gap)
        buttonsLayout.setAlign(2)
        tvButtons = LayoutContainer(buttonsLayout)
        getRoot().addChild(tvButtons)
        val uiAtlas = AppHost.instance.getUiAtlas()
        // In view mode 2 the whole button row is hidden, and each button below is also hidden
        // individually.
        tvButtons.setVisible(getView().getMode() != 2)
        setLandscapeButton(LandscapeButton(getView()))
        val landscapeButton = getLandscapeButton()
        tvButtons.addChild(landscapeButton)
        if (getView().getMode() == 2) {
            landscapeButton.setVisible(false)
        }
        landscapeButton.onClick.add(landscapeListener)
        val reloadButton = RsButton()
        reloadButton.setStyleName("round-button")
        reloadButton.init()
        reloadButton.setIcon(Sprite(uiAtlas.getTexture("reload")))
        reloadButton.setIconSize(getIconSize())
        tvButtons.addChild(reloadButton)
        if (getView().getMode() == 2) {
            reloadButton.setVisible(false)
        }
        reloadButton.onClick.add(reloadListener)
        val settingsButton = RsButton()
        settingsButton.setStyleName("round-button")
        settingsButton.init()
        settingsButton.setIcon(Sprite(uiAtlas.getTexture("tv-settings")))
        settingsButton.setIconSize(getIconSize())
        tvButtons.addChild(settingsButton)
        if (getView().getMode() == 2) {
            settingsButton.setVisible(false)
        }
        settingsButton.onClick.add(settingsListener)
        // The home panel and the location button share this height, 53 units per UI scale step.
        val homePanelButtonsHeight = 53 * uiScale
        val homePanel = HomeTvPanel(getView())
        homePanel.setHeight(homePanelButtonsHeight)
        homePanel.setInteractive(getView().getMode() != 2)
        homePanel.setMinWidth(100 * uiScale)
        homePanel.onAction.subscribe(getHomePanelListener())
        tvButtons.addChild(homePanel)
        setHomePanel(homePanel)
        val locationButton2 = LocationButton(getView())
        locationButton = locationButton2
        locationButton2.setHeight(homePanelButtonsHeight)
        locationButton2.setIconGap(16 * uiScale)
        locationButton2.onClick.add(locationButtonListener)
        locationButton = locationButton2
        tvButtons.addChild(locationButton2)
        // The egg and more-menu buttons exist only in dev mode, so getEggButton returns null
        // otherwise.
        if (DebugFlags.isDevMode) {
            val button = RsButton()
            button.setStyleName("round-button")
            button.init()
            button.setIcon(Sprite(uiAtlas.getTexture("egg")))
            button.setIconSize(getIconSize())
            tvButtons.addChild(button)
            if (getView().getMode() == 2) {
                button.setVisible(false)
            }
            button.onClick.add(eggListener)
            this.eggButton = button

            val button2 = RsButton()
            button2.setStyleName("round-button")
            button2.init()
            button2.setIcon(Sprite(uiAtlas.getTexture("ic_more_vert_white_24dp")))
            button2.setIconSize(getIconSize())
            tvButtons.addChild(button2)
            if (getView().getMode() == 2) {
                button2.setVisible(false)
            }
            button2.onClick.add(menuListener)
        }
        getRoot().addChild(getForecastController().getPanel())
        // The root transition starts in state 1 when the HUD option is off and in state 0 when it
        // is on.
        getRoot().getTransition().setState(if (!UiOptions.hud.isVisible()) 1 else 0)
        // The options listener is added via a post, matching the posted removal in
        // doBeforeChildrenDispose.
        Platform.getThreadController().post { YoModel.options.onChange.add(optionsListener) }
        debugPanel.attach()
    }

    /**
     * Linear interpolation, with fraction 0 at the hidden position and 1 at the visible one; for
     * hiddenX -300, visibleX 48 and fraction 0.5 the row sits at -126.
     */
    override fun onHudTransition(fraction: Float) {
        super.onHudTransition(fraction)
        tvButtons.setX(buttonsHiddenX + (buttonsVisibleX - buttonsHiddenX) * fraction)
        val forecastContainer = getForecastController().getContainer()
        forecastContainer.setY(forecastHiddenY + (forecastVisibleY - forecastHiddenY) * fraction)
    }

    override fun getFocusedButton(): DisplayObject? {
        // Returns the first focused direct child of the button row; children that are not RsButton
        // are skipped, and null means nothing there is focused.
        return tvButtons.getChildren().find { it is RsButton && it.isFocused() }
    }

    override fun doLayout() {
        super.doLayout()
        val stage = getStage() ?: throw IllegalStateException("Required value was null.")
        val rtl = Localizer.isRtl
        val uiScale = stage.getUiManager().getScale()
        val hudVisible = UiOptions.hud.isVisible()
        val layoutWidth = getWidth()
        val layoutHeight = getHeight()
        // If either dimension is zero the layout logs and returns, leaving every child where it
        // was.
        if (layoutWidth == 0f || layoutHeight == 0f) {
            severe("AppTabletScreenController.afterPreload(), stage.width=$layoutWidth, stage.height=$layoutHeight")
            return
        }
        val top = paddingY.toFloat()
        val timeBar = getTopBarController().getBar()
        timeBar.setVisible(true)
        timeBar.setExpanded(false)
        // Bar height is 80 per UI scale step, floored; uiScale 1.5 gives 120.
        timeBar.setHeight(Math.floor(80 * uiScale.toDouble()).toInt().toFloat())
        timeBar.setWidth(layoutWidth - paddingX * 2)
        // Title width is floor(124 × uiScale), so uiScale 1.5 gives 186.
        timeBar.setTitleWidth(Math.floor((114 * uiScale + 10 * uiScale).toDouble()).toFloat())
        timeBar.validate()
        timeBar.setX(paddingX.toFloat())
        timeBar.setY(Math.floor(top.toDouble()).toFloat())
        val timelineTop = top + timeBar.getHeight()
        val timeline = getTimelineController().getBar()
        timeline.setVisible(true)
        val insetStart = 20 * uiScale
        getTimelineController().getBar().setInsetStart(paddingX + insetStart)
        timeline.setWidth(layoutWidth - paddingX * 2)
        timeline.validate()
        timeline.setX(paddingX.toFloat())
        timeline.setY(Math.floor(timelineTop.toDouble()).toFloat())
        val contentTop = timelineTop + timeline.getHeight()
        // The header ends at the bottom of the timeline, which is the top of all content below it.
        getRoot().setHeaderHeight(contentTop)
        var hideOffset: Float
        if (!hudVisible) {
            // With the HUD hidden, the offset lifts content by the header height plus half a scale
            // step; contentTop 200 and uiScale 2 give floor(-201) = -201. Clean-screen mode pushes
            // it a further 400 per scale step.
            hideOffset = Math.floor(-contentTop - 0.5F * uiScale.toDouble()).toFloat()
            if (DebugFlags.isCleanScreen) {
                hideOffset -= 400 * uiScale
            }
        } else {
            hideOffset = 0.0f
        }
        setHideOffset(hideOffset)
        val inspectorPanel = getInspectorController().getPanel()
        // On the first layout the inspector is inserted at the index the background currently
        // holds.
        if (inspectorPanel.parent == null) {
            val index = getRoot().getChildren().indexOf(getBackground())
            DisplayUtil.insertChild(getRoot(), inspectorPanel, true, index)
        }
        inspectorPanel.setVisible(true)
        // The inspector is minimized only when the HUD is shown but the inspector option is off; a
        // hidden HUD leaves it expanded.
        val isMinimized = hudVisible && !UiOptions.Hud.inspector.isVisible()
        getInspectorController().getPresenter().setMinimized(isMinimized)
        inspectorPanel.setWidth(layoutWidth)
        inspectorPanel.setHorizontalPadding(paddingX)
        inspectorPanel.validate()
        inspectorPanel.setX(0.0f)
        inspectorPanel.setY(contentTop + verticalGap)
        var panelTop = Math.floor((contentTop + verticalGap).toDouble()).toFloat()
        buttonsVisibleX = paddingX.toFloat()
        val buttons = tvButtons as LayoutContainer
        buttons.validate()
        // The hidden X is minus the row's measured width, so at fraction 0 the row lies entirely
        // left of x = 0.
        buttonsHiddenX = -DisplayUtil.measureWidth(buttons)
        val hiddenX = buttonsHiddenX
        buttons.setX(Math.floor((if (hudVisible) buttonsVisibleX else hiddenX).toDouble()).toFloat())
        buttons.setY(panelTop)
        // Messages sit below the button row when the HUD is visible and otherwise just one gap
        // from the top.
        val messagesTop = if (hudVisible) buttons.getY() + buttons.getHeight() + verticalGap else verticalGap
        forecastHiddenY = panelTop
        // The forecast slides between the buttons' top (hidden) and one gap below the button row
        // (visible).
        forecastVisibleY = Math.floor((buttons.getY() + buttons.getHeight()).toDouble() + verticalGap).toFloat()
        // The forecast panel moves below the buttons only with the HUD visible and the view not in
        // mode 2; otherwise it takes the buttons' top.
        if (hudVisible && getView().getMode() != 2) {
            panelTop = forecastVisibleY
        }
        val left = paddingX.toFloat()
        val forecastPanel = getForecastController().getPanel()
        forecastPanel.setVisible(true)
        forecastPanel.validate()
        forecastPanel.setX(Math.floor(left.toDouble()).toFloat())
        forecastPanel.setY(Math.floor(panelTop.toDouble()).toFloat())
        // contentBottom tracks the lowest content edge found so far and feeds setContentSize at
        // the end.
        var contentBottom = DisplayUtil.measureHeight(forecastPanel) + panelTop
        var y = (verticalGap + contentBottom).toInt()
        val chanceBox = getPrecipitationChance().getContainer()
        // The box is placed only while update has made it visible, and it is added to the root the
        // first time that happens.
        if (chanceBox.isVisible()) {
            if (chanceBox.parent == null) {
                getRoot().addChild(chanceBox)
            }
            chanceBox.validate()
            // In RTL the box is aligned to the right edge minus the horizontal gap; otherwise it
            // is aligned to the left padding.
            val x = if (rtl) (getWidth() - chanceBox.getWidth() - horizontalGap).toDouble() else left.toDouble()
            chanceBox.setX(Math.floor(x).toFloat())
            val boxY = y.toFloat()
            chanceBox.setY(boxY)
            // y advances past the box plus a gap, so the drawer starts below it.
            y = (boxY + chanceBox.getHeight() + verticalGap).toInt()
            val bottom = y.toFloat()
            if (bottom > contentBottom) {
                contentBottom = bottom
            }
        }
        val drawerGroup = getDrawerController().getGroup()
        val drawerBox = getDrawerController().getBox()
        if (drawerBox.parent == null) {
            getRoot().addChild(drawerBox)
        }
        drawerBox.validate()
        // Open X mirrors the precipitation box's alignment. Closed X parks the drawer 4 scale
        // units beyond the right edge in RTL, or its own width plus 4 units left of zero
        // otherwise.
        getDrawerController().setOpenX((if (rtl) getWidth() - drawerBox.getWidth() - horizontalGap else left).toInt())
        getDrawerController().setClosedX((if (rtl) getWidth() + 4 * uiScale else -drawerGroup.getWidth() - 4 * uiScale).toInt())
        getDrawerController().applyPosition()
        drawerBox.setY(y.toFloat())
        val drawerBottom = (y + Math.floor((drawerBox.getHeight() + verticalGap).toDouble()).toInt()).toFloat()
        // The drawer bottom already includes panelTop, so the value only raises contentBottom
        // when it is larger.
        val drawerContentBottom = drawerBottom
        if (drawerContentBottom > contentBottom) {
            contentBottom = drawerContentBottom
        }
        // Messages start insetStart, 20 per UI scale step, below messagesTop.
        val messagesY = messagesTop + insetStart
        val messagesView = getMessagesController().getView()
        if (messagesView.parent == null) {
            getRoot().addChild(messagesView)
        }
        getMessagesController().setTop(messagesY)
        val notificationPanel = getNotificationController().getPanel()
        // A notification panel is positioned only if it exists and is visible, and it sits at the
        // same Y as the messages.
        if (notificationPanel != null && notificationPanel.isVisible()) {
            notificationPanel.setX(0.0f)
            notificationPanel.setY(messagesY)
            notificationPanel.getHeight()
        }
        // Content height is the deepest of the forecast panel, the precipitation box and the
        // drawer.
        getRoot().setContentSize(layoutWidth, contentBottom)
        val nanoMonitorVisible = DebugOptions.isNanoMonitorVisible()
        val nanoMonitor = getNanoMonitor()
        // The nano monitor is added to this container only when the option is on and it has no
        // parent yet; its visibility follows the option on every layout.
        if (nanoMonitorVisible && nanoMonitor.parent == null) {
            addChild(nanoMonitor)
        }
        nanoMonitor.setVisible(nanoMonitorVisible)
        if (nanoMonitorVisible) {
            nanoMonitor.validate()
            // The monitor goes below the drawer plus a gap, or at half the screen height,
            // whichever is lower.
            val monitorY = Math.max(drawerBottom + verticalGap, layoutHeight / 2.0f)
            nanoMonitor.setX(paddingX.toFloat())
            nanoMonitor.setY(monitorY)
        }
        val badges = getBadgeContainer()
        // The badge container is added and started once, on the layout where it has no parent yet.
        if (badges.parent == null) {
            addChild(badges)
            getBadgeContainer().start()
        }
        badges.setVisible(true)
        badges.validate()
        badges.setX(paddingX.toFloat())
        // Badges are anchored to the bottom, lifted by the vertical screen margin.
        badges.setY(getHeight() - badges.getHeight() - screenMargins.getValues()[1])
        val nest = getLandscapeController().getNest()
        nest.getContext().setLandscapeScale(100 * uiScale)
        // The nest height is one less than the screen height, truncated to whole units; its clip
        // rectangle matches its bounds.
        nest.setBounds(0.0f, 0.0f, layoutWidth, (getHeight() - 1).toInt().toFloat())
        nest.setClipRect(Rectangle(0.0f, 0.0f, nest.getWidth(), nest.getHeight()))
    }

    fun getEggButton(): RsButton? = eggButton

    /**
     * Posts opening the menu; the posted work does not check disposal.
     */
    class TopMenuListener(private val view: AppView) : EventListener<RsButton> {

        override fun onEvent(value: RsButton) {
            Platform
                .getThreadController()
                .post { view.getCommands().openMenu() }
        }
    }

    class LocationListener(private val view: AppView) : EventListener<RsButton> {

        override fun onEvent(value: RsButton) {
            // The selected location id is read synchronously at click time and throws if none is
            // selected. Resolving its landscape and opening it are posted.
            val locationId = view.getModel().getLocations().getSelectedId() ?: throw IllegalStateException("Required value was null.")
            Platform
                .getThreadController()
                .post {
                    val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
                    view.getCommands().openLandscape(landscapeId, HashMap(), null)
                }
        }
    }

    /**
     * Posts opening the settings screen.
     */
    class SettingsListener(private val view: AppView) : EventListener<RsButton> {

        override fun onEvent(value: RsButton) {
            Platform
                .getThreadController()
                .post { view.getCommands().openSettings() }
        }
    }

    /**
     * Posts a reload of the view.
     */
    class ReloadListener(private val view: AppView) : EventListener<RsButton> {

        override fun onEvent(value: RsButton) {
            Platform
                .getThreadController()
                .post { view.reload() }
        }
    }
}
