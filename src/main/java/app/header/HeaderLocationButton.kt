/*
 * Shows the current location name, an optional region summary line, a geo arrow icon and an
 * optional search icon inside the app header, and hands taps to the location navigator. Location,
 * region and theme events lead to refresh, which picks the title and summary from the main
 * location info and calls invalidate so that doLayout positions the icons and text. The text
 * fields exist only after the first doStageAdded, so colour and layout work depends on the button
 * being on a stage. Blocks posted to thread controllers check isDisposed first, because the button
 * may be disposed before they run.
 */
package app.header

import app.reporting.Analytics
import app.reporting.Crashlytics
import app.location.LocationController
import app.location.LocationInfo
import geometry.DebugFlags
import config.AppFlags
import geometry.Platform
import app.localization.Localizer
import model.LocationModel
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.severe
import rs.core.thread.ThreadController
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.gl.ui.UiTheme
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.pixi.PixiUtils
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.ui.UiObject
import text.TextFieldFactory as TextFactory
import text.TextField as TextLine
import yo.lib.mp.model.YoModel
import kotlin.math.min

class HeaderLocationButton(private val header: Header) : UiObject(null) {

    /**
     * Location name; setting it to a non-null value clears title so that doLayout shows the name
     * instead.
     */
    private var locationText: String? = null
    private var summary: String? = null
    /**
     * Placeholder title, "?" from init; while it is non-null, doLayout shows only this text and
     * hides the summary.
     */
    private var title: String? = null
    private lateinit var titleTxt: TextLine
    private lateinit var summaryTxt: TextLine
    private val geoIcon: Sprite
    private var searchIcon: Sprite? = null
    /**
     * True while the search highlight applied by enterInitialSearch is on the AlphaSkin.
     */
    private var highlighted = false
    /**
     * Copy of the remote config flag "show_region_in_header", set by applyRegionFlag; when false,
     * refresh drops the region summary.
     */
    private var regionVisible = false
    override var logTag: String = "HeaderLocationButton"

    /**
     * Text width budget from the last doLayout, passed to PixiUtils.layoutText when a summary is
     * shown.
     */
    private var maxWidth = Float.NaN

    /**
     * Guards the one-time creation of the text fields in doStageAdded, so adding the button to a
     * stage again does not add them twice.
     */
    private var initPending = true

    private val threadController: ThreadController = header.getThreadController()

    private val colorListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            applyColors()
        }
    }
    private val locationListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            updateRegion()
        }
    }
    private val regionListener: (Event) -> Unit = { _ ->
        refresh()
    }

    /**
     * The icons are built here, but the text fields wait for doStageAdded because their formats
     * come from the stage theme.
     */
    init {
        val uiTheme: UiTheme = getLocationModel().getHost().getUiTheme()
        val scale = uiTheme.getScale()
        val atlas: TextureAtlas = DebugFlags.getRoot().getAtlas()

        name = "location-button"
        isInteractive = true
        isFocusable = true
        buttonMode = true
        setMinWidth(8 * scale)
        geoIcon = Sprite(atlas.requireTexture("geo-location-arrow"))
        addChild(geoIcon)
        setTitle("?")

        // Only location model mode 1 gets the search icon; otherwise searchIcon stays null and
        // layout reserves no space for it.
        if (getLocationModel().getMode() == 1) {
            val searchIcon = Sprite(atlas.getTexture("search"))
            addChild(searchIcon)
            this.searchIcon = searchIcon
        }

        uiTheme.getOnChange().add(colorListener)

        // The location subscription is added on the platform thread, and doDispose removes it on
        // the same thread.
        Platform.getThreadController().post {
            subscribeLocation(this)
        }
        getLocationModel().getLocation().getLocationController().changeEvent.add(regionListener)
        // Posted, so the first read of the region flag runs after construction has finished.
        Platform.getThreadController().post {
            updateRegionIfAlive(this)
        }
    }

    /**
     * The search highlight is left right away; the navigator call is deferred and skipped if the
     * button has been disposed by then.
     */
    private fun refreshLocationData() {
        if (highlighted) {
            this.exitSearchHighlight()
        }
        Platform.getThreadController().post {
            refreshLocationDataIfAlive(this)
        }
    }

    /**
     * Reverses enterInitialSearch by clearing the flag, unhighlighting the skin and refreshing the
     * text.
     */
    private fun exitSearchHighlight() {
        Analytics.trackEvent("exit_initial_search", null)
        if (!highlighted) {
            severe("Not in highlight state")
            return
        }
        highlighted = false
        val alphaSkin = skin as AlphaSkin
        alphaSkin.unhighlight()
        this.refresh()
    }

    /**
     * Reads the remote flag now but applies it on the header's thread controller, where
     * applyRegionFlag stores it and refreshes.
     */
    private fun updateRegion() {
        if (this.isDisposed) {
            return
        }
        val value = YoModel.remoteConfig.getBoolean("show_region_in_header")
        threadController.post{
            applyRegionFlag(this, value)
        }
    }

    private fun onRollOver() {
        setHighlight(true)
    }

    /**
     * A roll-out counts as the tap: the highlight is cleared, and only if the pointer is still on
     * the button and the event source is not 3 is the location data refreshed.
     */
    private fun onRollOut(event: MotionEvent) {
        setHighlight(false)
        if (!this.isHit) {
            return
        }
        if (event.getSource() == 3) {
            return
        }
        refreshLocationData()
    }

    private fun onHitUpdate() {
        setHighlight(this.isHit)
    }

    private fun setSummary(value: String?) {
        if (summary == value) {
            return
        }
        this.summary = value
        invalidate()
    }

    /**
     * True only for a provider named exactly "PPLX" or starting with "ADM"; a null provider counts
     * as not special.
     */
    private fun isSpecialProvider(value: LocationInfo): Boolean {
        val provider = value.weather.getProvider() ?: return false
        return provider == "PPLX" || provider.indexOf("ADM") == 0
    }

    /**
     * Before the first load, the title is a localized search prompt with no summary; after it, the
     * title is the location name and the summary is its region unless the region is hidden.
     */
    private fun refresh() {
        val lc: LocationController = getLocationModel().getLocation().getLocationController()
        val info = requireNotNull(lc.getMainInfo())
        var isRegion = false
        if (lc.isInitialized()) {
            // The region is hidden when the info is a region from a special provider, or when the
            // remote flag is off. For example, regionVisible false gives isRegion true, so no
            // summary. Before initialization isRegion stays false and the region is kept.
            isRegion = (info.weather.isRegion() && isSpecialProvider(info)) || !regionVisible
        }
        var title = info.getName()
        var region = info.getRegion()
        var summary: String? = null
        if (isRegion) {
            region = null
        }
        // While the location is not loaded yet, the title invites to search and no summary is shown
        if (lc.isFirstLoad()) {
            title = Localizer.localize("Tap to search for a location")
        } else {
            // Once a location is loaded, the search highlight is dropped.
            if (highlighted) {
                exitSearchHighlight()
            }
            summary = region
        }
        // The geo arrow shows only after the controller is initialized, which also changes the
        // text width budget in doLayout.
        geoIcon.setVisible(lc.isInitialized())
        setLocationText(title)
        setSummary(summary)
        applyColors()
        this.invalidate()
        header.update()
    }

    /**
     * Does nothing until the button is on a stage; the geo icon gets 70% of the theme alpha and
     * the search icon gets the full alpha.
     */
    private fun applyColors() {
        val stage: Stage = stage ?: return
        val theme = stage.getTheme()
        applyTextColors()
        val color = theme.getInt("color")
        val alpha = theme.getFloat("alpha")
        this.geoIcon.setColor(color)
        this.geoIcon.setAlpha(0.7f * alpha)
        if (this.searchIcon != null) {
            this.searchIcon!!.setColor(color)
            this.searchIcon!!.setAlpha(alpha)
        }
    }

    private fun applyTextColors() {
        val stage = requireStage()
        val theme = stage.getTheme()
        val color = theme.getInt("color")
        val alpha = theme.getFloat("alpha")
        this.titleTxt.setMultColor(color)
        this.titleTxt.setAlpha(alpha)
        this.summaryTxt.setMultColor(color)
        this.summaryTxt.setAlpha(alpha)
    }

    private fun subscribeLocation(item: HeaderLocationButton) {
        YoModel.locationManager.locationEvent.add(item.locationListener)
    }

    private fun unsubscribeLocation(item: HeaderLocationButton) {
        YoModel.locationManager.locationEvent.remove(item.locationListener)
    }

    /**
     * Highlights the skin to draw attention to the search prompt; exitSearchHighlight undoes this.
     */
    fun enterInitialSearch() {
        Analytics.trackEvent("enter_initial_search", null)
        this.highlighted = true
        val item = this.skin as AlphaSkin
        item.highlight()
        this.refresh()
    }

    fun getLocationModel(): LocationModel {
        return header.getHost().getModel()
    }

    /**
     * An equal value is ignored, so unchanged text does not trigger invalidate.
     */
    fun setLocationText(value: String?) {
        if (locationText == value) {
            return
        }
        this.locationText = value
        if (value != null) {
            title = null
        }
        invalidate()
    }

    fun setTitle(text: String?) {
        if (this.title == text) {
            return
        }
        this.title = text
        if (this.title != null) {
            this.summary = null
        }
        invalidate()
    }

    /**
     * A zero width means the button is not measured yet, so layout is skipped.
     */
    override fun doLayout() {
        val x: Float
        if (this.width == 0f) {
            return
        }
        val flipped = Localizer.flipped
        val stage = requireStage()
        val scale = stage.getTheme().getScale()
        val gap = (8 * scale)

        // Text width budget. With scale 1, width 300, padding 10 and a limit of 400, min gives
        // 290. A 24-wide search icon removes 24 + 24, leaving 242. A 16-wide geo icon and the 8
        // gap leave 218.
        var maxWidth = min(
            getMaxWidthLimit(),
            width - getPadding()
        )

        val searchActionButtonSize = 12 * scale
        if (searchIcon != null) {
            maxWidth -= searchIcon!!.width + 2 * searchActionButtonSize
        }
        if (geoIcon.isVisible()) {
            maxWidth = maxWidth - geoIcon.width - gap
        }
        this.maxWidth = maxWidth
        // A budget under 10 is recorded to Crashlytics as a non-fatal exception listing its
        // inputs, and layout continues; the search icon is logged as "null" when absent.
        if (maxWidth < 10f) {
            val searchIconWidth = if (searchIcon != null) {
                searchIcon!!.width
            } else {
                "null"
            }
            val message = "HeaderLocationButton.maxWidth is small, maxWidth=${maxWidth}, getIconWidth()=${width}, gap=${gap}, searchIcon=${searchIconWidth}, geoLocationIcon=${geoIcon.width}"
            Crashlytics.recordException(IllegalStateException(message))
        }

        titleTxt.setWordWrap(2)
        // A title hides the summary; otherwise the location name is shown, laid out together with
        // the summary when there is one.
        if (title != null) {
            titleTxt.setMaxWidth(maxWidth)
            titleTxt.setText(title!!)
            summaryTxt.setVisible(false)
        } else {
            val hasSummary = summary != null
            summaryTxt.setVisible(hasSummary)
            if (hasSummary) {
                PixiUtils.layoutText(titleTxt, locationText, this.maxWidth)
                PixiUtils.layoutText(summaryTxt, summary, this.maxWidth)
            } else {
                titleTxt.setMaxWidth(maxWidth)
                titleTxt.setText(locationText ?: "")
            }
        }
        // Content width is the wider text, plus the geo icon and gap, plus the search icon with
        // 12*scale on each side; centered mode uses it to centre the whole group.
        var textWidth = titleTxt.width
        if (summaryTxt.isVisible()) {
            textWidth = kotlin.math.max(textWidth, summaryTxt.width)
        }
        var totalWidth = if (geoIcon.isVisible()) {
            geoIcon.width + gap + textWidth
        } else {
            textWidth
        }
        if (searchIcon != null) {
            totalWidth += searchIcon!!.width + (2 * searchActionButtonSize)
        }
        // When Localizer.flipped is set, positions run leftward from -padding, and each element's
        // width is subtracted before it is placed.
        if (flipped) {
            x = -getPadding()
        } else {
            x = getPadding()
        }
        var left = x
        if (AppFlags.isCentered()) {
            left = (width / 2) - (totalWidth / 2)
        }
        // Vertical centre, used for a single-line title and for the search icon.
        val h: Float = height / 2

        if (geoIcon.isVisible()) {
            if (flipped) {
                left -= geoIcon.width
            }
            geoIcon.setX(left)
            if (flipped) {
                left -= gap
            } else {
                left += geoIcon.width + gap
            }
        }
        if (flipped) {
            left -= titleTxt.width
        }
        if (AppFlags.isCentered()) {
            val textLeft = left + (textWidth / 2)
            titleTxt.setX(textLeft - (titleTxt.width / 2))
        } else {
            titleTxt.setX(left)
        }
        val lineHeightFraction = 4

        // With a summary, the title sits at gap from the top and the summary goes below it with
        // 4*scale spacing.
        if (summaryTxt.isVisible()) {
            titleTxt.setY(gap)
            summaryTxt.setY(gap + titleTxt.height + lineHeightFraction * scale)
            if (AppFlags.isCentered()) {
                val textLeft = left + (textWidth / 2)
                summaryTxt.setX(textLeft - (summaryTxt.width / 2))
            } else {
                summaryTxt.setX(left)
            }
            if (geoIcon.isVisible()) {
                geoIcon.setY(titleTxt.getY() + titleTxt.height / 2 - geoIcon.height / 2)
            }
        } else {
            titleTxt.setY(h - titleTxt.height / 2)
        }
        val lineHeight = titleTxt.getFormat().getLineHeight()
        // Centres the geo icon on the first text line using the format's line height, so a wrapped
        // title does not move it.
        geoIcon.setY(titleTxt.getY() + lineHeight / 2 - geoIcon.height / 2)
        val searchIcon = this.searchIcon
        if (searchIcon != null) {
            val width = this.width
            // The search icon sits 12*scale in from the right edge, or from the right end of the
            // centred content. For example, centered with width 300, totalWidth 200 and a 24-wide
            // icon gives 150 + 100 - 24 - 12 = 214.
            var x3 = if (AppFlags.isCentered()) {
                val sx = width / 2
                val offset = totalWidth / 2
                sx + offset
            } else {
                width
            }
            x3 -= searchIcon.width + searchActionButtonSize
            if (flipped) {
                searchIcon.setX(-width + searchActionButtonSize)
            } else {
                searchIcon.setX(x3)
            }
            searchIcon.setY(h - searchIcon.height / 2)

        }
    }

    /**
     * Removes the listeners added in init; the location unsubscription is posted to the platform
     * thread, like the subscription.
     */
    override fun doDispose() {
        getLocationModel().getHost().getUiTheme().getOnChange().remove(this.colorListener)
        Platform.getThreadController().post {
            unsubscribeLocation(this)
        }
        getLocationModel().getLocation().getLocationController().changeEvent.remove(this.regionListener)
        super.doDispose()
    }

    /**
     * Each event is handled by the first matching kind among roll-over, hit and roll-out.
     */
    override fun doMotion(e: MotionEvent) {
        if (!this.isInteractive) {
            return
        }
        if (e.isRollOver()) {
            onRollOver()
            return
        }
        if (e.isHit()) {
            onHitUpdate()
            return
        }
        if (e.isRollOut()) {
            onRollOut(e)
            return
        }
    }

    /**
     * The text fields are created from the stage theme formats on the first stage add only;
     * centered mode sets their align to 1.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        val stage = requireStage()
        if (initPending) {
            initPending = false
            val formats = stage.getTheme().getFormats()
            titleTxt = TextFactory.create(formats.getTitleFormat())
            if (AppFlags.isCentered()) {
                titleTxt.align = 1
            }
            this.addChild(titleTxt)
            summaryTxt = TextFactory.create(formats.getSummaryFormat())
            if (AppFlags.isCentered()) {
                summaryTxt.align = 1
            }
            this.addChild(summaryTxt)
            summaryTxt.setVisible(false)
        }
    }
    companion object {
        /**
         * The helpers take the button explicitly and check isDisposed, since they run from posted
         * blocks after the button may have been disposed.
         */
        private fun applyRegionFlag(item: HeaderLocationButton, value: Boolean) {
            if (item.isDisposed) {
                return
            }
            item.regionVisible = value
            item.refresh()
        }

        private fun updateRegionIfAlive(item: HeaderLocationButton) {
            if (!item.isDisposed) {
                item.updateRegion()
            }
        }

        /**
         * Forwards the tap to the navigator's onLocationButtonClick.
         */
        private fun refreshLocationDataIfAlive(item: HeaderLocationButton) {
            if (!item.isDisposed) {
                item.getLocationModel().getNavigator().onLocationButtonClick()
            }
        }
    }
}
