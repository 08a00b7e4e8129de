/*
 * Lets the user set the landscape's horizon level by dragging a bubble sprite up and down over the
 * photo. On GL start the page hides the top bar and turns off nest touch, gestures and parallax,
 * remembering the old parallax and fit-to-width settings. It then stacks a tinted quad, a message
 * label and the thumb just above the glass. GL finish restores those settings and removes the
 * three children. Thumb motion events turn the press point into a land-container y that becomes
 * value. The value setter clamps it, lays out again and posts the manifest write to the main
 * thread.
 */
package yo.lib.mp.window.edit

import dpi.UiAtlasHolder as Dpi
import app.math.Vector2
import app.localization.Localizer
import geometry.Platform
import rs.core.event.EventListener
import rs.core.log
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.pixi.ColorRect as Quad
import rs.lib.mp.pixi.Rectangle
import label.TextLabel
import yo.lib.mp.model.landscape.LandscapeTransform
import kotlin.math.min

class HorizonPage : GlPage(Localizer.localize("Horizon Level")) {
    /**
     * Created once on first use and re-added on every GL start.
     */
    private val levelQuad by lazy { Quad() }
    private val messageLabel by lazy {
        TextLabel().apply {
            name = "message-label"
            setup()
            getTextField().setText(Localizer.localize("Set horizon level"))
        }
    }

    /**
     * Created in doGlStart, so doLayout and doGlFinish throw UninitializedPropertyAccessException
     * if they run before the first start.
     */
    private lateinit var thumb: Sprite
    private var dragStartPoint: Vector2? = null
    /**
     * In global coordinates; it is non-null only while the primary pointer is down, and doLayout
     * keeps the thumb's x under it.
     */
    private var lastPressPoint: Vector2? = null
    /**
     * Bounds for value in land-container units; doGlStart sets maxValue to the photo height.
     */
    private var minValue = 0
    private var maxValue = 100

    /**
     * Saved in doGlStart and written back in doGlFinish.
     */
    private var oldIsParallaxEnabled = false
    private var oldToFitViewportWidth = false

    private val landContainer
        get() = landscape.getRoot().getLandContainer()

    private val onMotionSignal = object : EventListener<MotionEvent> {
        override fun onEvent(event: MotionEvent) {
            // Action code 3 is checked before down, move and up, and it ends the drag the same way
            // a release does.
            if (event.getAction() == 3) {
                onCancel(event)
            } else if (event.isDown()) {
                // Down and up events are marked consumed; move events are not.
                event.consumed = true
                onTouchBegan(event)
            } else if (event.isMove()) {
                onTouchMove(event)
            } else if (event.isUp()) {
                event.consumed = true
                onTouchEnd(event)
            }
        }
    }

    private fun onCancel(e: MotionEvent) {
        onTouchEnd(e)
    }

    private fun onTouchBegan(event: MotionEvent) {
        val pt = Vector2(event.getX(), event.getY())
        dragStartPoint = pt
        // Only the primary pointer moves the level.
        if (event.isPrimary()) {
            lastPressPoint = pt
            reflectPress(pt)
        }
    }

    /**
     * Shows the label and bottom bar again. lastPressPoint is null now, so the layout puts the
     * thumb back at the centre. A save is then requested on the main thread.
     */
    private fun onTouchEnd(event: MotionEvent) {
        lastPressPoint = null
        messageLabel.isVisible = true
        screen.getBottomBar().isVisible = true
        layout()
        Platform.getMainThreadController().post { host.requestSave() }
    }

    private fun onTouchMove(event: MotionEvent) {
        if (event.isPrimary()) {
            val pt = Vector2(event.getX(), event.getY())
            lastPressPoint = pt
            reflectPress(pt)
        }
    }

    /**
     * The press point is copied before conversion so that lastPressPoint stays in global
     * coordinates. For example, a local y of 412.7 becomes value 412, because toInt truncates
     * before the setter clamps.
     */
    private fun reflectPress(global: Vector2) {
        val point = Vector2()
        point.replaceWith(global)
        landContainer.globalToLocal(point, point)
        value = point.getData()[1].toInt()
        messageLabel.isVisible = false
        screen.getBottomBar().isVisible = false
    }

    /**
     * Removes the listener before taking the thumb off the stage.
     */
    override fun doGlFinish() {
        screen.getTopBar().isVisible = true
        landscapeNest.setTouchEnabled(true)
        landscape.getModel().getController().getGestures().setEnabled(true)
        landscape.context.setParallaxEnabled(oldIsParallaxEnabled)
        landscape.getView().setToFitViewportWidth(oldToFitViewportWidth)
        screen.exitEditMode(false)
        val stage = screen
        stage.removeChild(levelQuad)
        thumb.onMotion.remove(onMotionSignal)
        stage.removeChild(thumb)
        stage.removeChild(messageLabel)
    }

    override fun doGlStart() {
        super.doGlStart()
        val screen = screen
        screen.getTopBar().isVisible = false
        landscapeNest.setTouchEnabled(false)
        landscape.getModel().getController().getGestures().setEnabled(false)
        oldIsParallaxEnabled = landscape.context.isParallaxEnabled()
        landscape.context.setParallaxEnabled(false)
        val view = landscape.getView()
        oldToFitViewportWidth = view.isToFitViewportWidth()
        view.setToFitViewportWidth(false)
        screen.enterEditMode(true, 2)
        // The quad, label and thumb go at glass index +1, +2 and +3, so the thumb is drawn
        // topmost. If glass is not a child, indexOf returns -1 and they start at index 0.
        val index = screen.children.indexOf(glass)
        levelQuad.color = 0x73D569
        levelQuad.alpha = 0.5f
        screen.addChildAt(levelQuad, index + 1)
        thumb = Dpi.getInstance().getSpriteTree().createSprite("horizon_bubble")
        // A centred pivot makes setX and setY place the bubble's middle on the level line.
        thumb.pivotX = thumb.getTexture().getRegion().getWidth() / 2f
        thumb.pivotY = thumb.getTexture().getRegion().getHeight() / 2f
        thumb.isInteractive = true
        thumb.onMotion.add(onMotionSignal)
        screen.addChildAt(messageLabel, index + 2)
        screen.addChildAt(thumb, index + 3)
        minValue = 0
        maxValue = view.getPhotoHeight()
        // The stored level is in manifest units and is scaled into view units; the setter divides
        // by the same scale. For example, level 500 at scale 0.5 gives 250.
        var initialValue = (view.getInfo().manifest.horizonLevel * view.getPhotoScale()).toInt()
        log("view.manifest.level=${initialValue}")
        // No level stored yet, start at 80% of the photo height
        if (initialValue < 0) initialValue = (maxValue * .8f).toInt()

        // With a photo height of 1000 and no stored level, this is 800. The setter returns early
        // when the value is unchanged, so an initial 0 causes no layout or manifest write.
        value = initialValue
        Platform.getMainThreadController().post {
            host.requestSave()
        }
    }

    override fun doLayout() {
        /*
        stretch the thumb's hit area across the screen width
         */
        val globalP = Vector2(0f, 0f)
        // Global x 0 converted into thumb space gives the screen's left edge as the hit rect's
        // left.
        thumb.globalToLocal(globalP, globalP)
        val minX = globalP.getData()[0]
        val sw = screen.getWidth()
        val bubbleHeight = thumb.getHeight()
        thumb.setHitRect(Rectangle(minX, 0f, sw, bubbleHeight))
        val t = LandscapeTransform()
        // Fits the whole photo on screen. For example, a 1080×1920 screen and a 2000×1000 photo
        // give min(0.54, 1.92) = 0.54, with zero pan.
        t.scale = min(screen.getWidth() / landscape.getView().getPhotoWidth(), screen.getHeight() / landscape.getView().getPhotoHeight())
        t.pan.getData()[0] = 0f
        t.pan.getData()[1] = 0f
        landscape.getView().applyTransform(t)
        val p = Vector2()
        if (lastPressPoint != null) {
            p.replaceWith(lastPressPoint!!)
            screen.globalToLocal(p, p)
            val x = p.getData()[0]
            thumb.setX(x)
        } else {
            thumb.setX(screen.getWidth() / 2f)
        }
        // The level line is land-container point (0, value) converted to global coordinates. The
        // quad runs from that line down to the nest's bottom, with height equal to the nest height
        // minus the line's y.
        p.getData()[0] = 0f
        p.getData()[1] = value.toFloat()
        landContainer.localToGlobal(p, p)
        levelQuad.setX(0f)
        levelQuad.setY(p.getData()[1])
        levelQuad.setSize(screen.getWidth(), landscapeNest.getHeight() - p.getData()[1])
        thumb.setY(p.getData()[1])
        messageLabel.validate()
        messageLabel.setX(screen.getWidth() / 2f - messageLabel.getWidth() / 2f)
        val y = p.getData()[1]
        // Half the thumb height is subtracted because the thumb is centred on the line.
        messageLabel.setY(y - thumb.getHeight() / 2 - messageLabel.getHeight())
        // Keeps the label above the bottom bar's top minus the bottom margin.
        val bottom = screen.getBottomBar().getY() - screen.bottomMargin
        if (messageLabel.getY() + messageLabel.getHeight() > bottom) {
            messageLabel.setY(bottom - messageLabel.getHeight())
        }
    }

    var value: Int = 0
        set(value) {
            // The equality check runs before clamping. A raw 1200 while field is already at a max
            // of 1000 still lays out and posts a write.
            if (field == value) return
            field = value
            if (value < minValue) field = minValue
            if (value > maxValue) field = maxValue
            layout()
            // Converts back to manifest units; for example, 250 / 0.5 = 500.
            val v = field / (landscape.getView().getPhotoScale()).toFloat()
            val info = landscape.getInfoHolder().mainInfo
            val manifest = info.manifest
            // The manifest is updated on the main thread
            Platform.getMainThreadController().post {
                // The level is written inside modifySealed, then the info's delta is flagged as a
                // manifest change and applied.
                manifest.modifySealed { manifest.defaultView.horizonLevel = v.toInt() }
                info.requestDelta().setManifest(true)
                info.apply()
            }
        }
}
