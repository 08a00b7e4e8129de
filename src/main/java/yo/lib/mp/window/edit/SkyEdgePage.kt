/*
 * Provides an editing page where one slider controls how soft the sky mask's edge is, and shows
 * the recomputed photo mask. doGlStart needs main info on the landscape. It builds a PhotoMasker
 * from the default view, hooks up the slider and adds the action buttons. Each slider change
 * writes blur settings into the manifest on the main thread and starts a PhotoMaskerTask on the
 * worker thread. While a task is running, further changes only set a pending flag, and the task's
 * finish callback then starts one more pass. doGlFinish cancels the running work and undoes
 * everything doGlStart set up.
 */
package yo.lib.mp.window.edit

import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.gl.ui.RsButton
import config.AppFlags
import gui.RsSlider
import app.landscape.download.Landscape
import layout.HorizontalLayout
import app.localization.Localizer
import fenneren.FenneRenView
import fenneren.PhotoMasker
import geometry.Platform
import rs.core.log
import rs.core.task.ScopedTask
import rs.core.task.TaskEvent
import rs.lib.mp.ui.ContentContainer
import rs.lib.mp.ui.LayoutContainer
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class SkyEdgePage : GlPage(Localizer.translate("Sky edge")) {
    /**
     * Set in doGlStart and cleared in doGlFinish; the photoMasker getter throws
     * IllegalStateException outside that window, so a mask pass can only start while the page is
     * running.
     */
    private var _photoMasker: PhotoMasker? = null
    private val photoMasker
        get() = checkNotNull(_photoMasker)
    /**
     * Non-null only while a mask pass is in flight; it limits the page to one pass at a time.
     */
    private var photoMaskerTask: PhotoMaskerTask? = null
    private var isPhotoUpdatePending = false

    /**
     * Lazy, so the same container and slider are reused each time the page starts; init runs
     * before skin() is cast to AlphaSkin.
     */
    private val sliderContainer: ContentContainer by lazy {
        val slider = RsSlider()
        val c = ContentContainer(slider)
        c.init()
        c.name = "skyEdgeContainer"
        val q = c.skin() as AlphaSkin
        q.color = 0x27485d
        q.alpha = 1f
        q.setPressedColor(null)
        q.setBorderColor(null)
        c
    }

    private val slider
        get() = sliderContainer.content() as RsSlider

    private val horizonButton: RsButton by lazy {
        val b = createSecondaryButton()
        b.label().setText(Localizer.translate("Horizon Level"))
        b.onAction.add {
            log("Horizon page")
            Platform.mainThread().post { host.pushPage(host.horizonPage) }
        }
        b
    }

    private val eraseSkyManuallyButton: RsButton by lazy {
        val b = createSecondaryButton()
        b.label().setText(Localizer.translate("Erase the sky"))
        b.onAction.add {
            val dialog = host.win.maskDialog()
            val landscapeId = host.requireLandscapeId()
            // After the dialog finishes for this landscape, its info is marked reloadPending.
            Platform.mainThread().post { dialog.runFor(landscapeId) { LandscapeInfoCollection.get(landscapeId).reloadPending = true } }
        }
        b
    }

    private fun createSecondaryButton(): RsButton {
        val b = RsButton()
        b.name = "action-button"
        b.init()
        (b.skin() as AlphaSkin).setSelectedColor(0x509265)
        // Throws if the stage's UI manager has no secondary button theme.
        val buttonStyle = checkNotNull(host.win.glView().stage().uiManager().secondaryButtonTheme())
        b.setFontStyle(buttonStyle.fontStyle())
        return b
    }

    companion object {
        const val MIN_BLUR_SCALE = 0.1f
    }

    /**
     * Press and release both queue a save and update the top panel's visibility.
     */
    internal fun onSliderPress(ignore: RsSlider) {
        Platform.mainThread().post { host.requestSave() }
        reflectPress()
    }

    internal fun onSliderRelease(ignore: RsSlider) {
        Platform.mainThread().post { host.requestSave() }
        reflectPress()
    }

    internal fun onSliderValueChange(ignore: RsSlider) {
        log("value=${slider.value()}")
        reflectPhase(slider.value())
    }

    /**
     * Writes the slider phase into the mask blur settings of the default view and refreshes the photo mask.
     */
    private fun reflectPhase(phase: Float) {
        // The +1 and -1 cancel, so the radius equals the phase: phase 0.5 gives (12 + 1 - 1) / 24
        // = 0.5.
        val blurRadius = (phase * 24 + 1 - 1) / 24
        // With MIN_BLUR_SCALE 0.1, phase 0 gives 0.2 / 0.9 ≈ 0.222 and phase 1 gives 0.1 / 0.9 ≈
        // 0.111.
        val blurScale = (0.2f - MIN_BLUR_SCALE * phase) / (1 - MIN_BLUR_SCALE)
        log("blur, radius=$blurRadius, scale=$blurScale")
        val manifest = landscape.context.defaultView.manifest
        val mainInfo = landscape.context.mainInfo
        // The manifest and main info are read now, but they are changed and applied later on the
        // main thread.
        Platform.mainThread().post {
            manifest.modifySealed {
                manifest.maskBlurRadius = blurRadius
                manifest.maskBlurScale = blurScale
            }
            mainInfo.requestDelta().manifest = true
            mainInfo.apply()
        }
        // Coalesces changes: if a pass is already running, only the latest phase matters, and it
        // is picked up by one follow-up pass.
        val task = photoMaskerTask
        if (task == null) {
            startPhotoUpdate()
        } else {
            isPhotoUpdatePending = true
        }
    }

    private fun reflectPress() {
        // The top panel is shown only while the slider's state equals 1.
        val isPressed = slider.state() == 1
        screen.topPanel().visible = isPressed
    }

    private fun startPhotoUpdate() {
        isPhotoUpdatePending = false
        val task = PhotoMaskerTask(photoMasker, landscape)
        // Clears the field before checking the pending flag, so the restarted pass can register
        // itself as the new current task.
        task.setOnFinishCallbackFun {
            photoMaskerTask = null
            if (isPhotoUpdatePending) {
                startPhotoUpdate()
            }
        }
        photoMaskerTask = task
        task.start()
    }

    override fun doGlFinish() {
        // Cleared before cancelling so the finish callback does not start another pass.
        isPhotoUpdatePending = false
        photoMaskerTask?.let {
            if (it.isRunning()) it.cancel()
        }
        _photoMasker = null

        screen.navigationBar().visible = true
        // Detaches the same handlers that doGlStart attached.
        slider.onChange.remove(this::onSliderValueChange)
        slider.onPress.remove(this::onSliderPress)
        slider.onRelease.remove(this::onSliderRelease)
        screen.removeChild(sliderContainer)
        screen.setBottomInset(0)

        // Each button sits in the hBar that doGlStart put into hContainer, so this removes the
        // whole bar. The erase button only has a parent in beta builds.
        horizonButton.parent?.parent?.removeChild(horizonButton.requireParent())
        if (eraseSkyManuallyButton.parent != null) {
            eraseSkyManuallyButton.parent?.parent?.removeChild(eraseSkyManuallyButton.requireParent())
        }
    }

    override fun doGlStart() {
        super.doGlStart()

        val lc = landscape.context
        // The page cannot run without main info.
        if (!lc.isMainInfoAvailable()) throw IllegalStateException("mainInfo missing")
        val viewInfo = lc.defaultView
        _photoMasker = PhotoMasker(viewInfo)

        screen.navigationBar().visible = false

        slider.setFormatter(object : RsSlider.Formatter() {
            override fun format(n: Float): String {
                return Platform.format(n, "%.2f")
            }
        })
        slider.setFontStyle(screen.requireStage().uiManager().fontManager().mediumFontStyle())

        // The stored radius equals the phase that produced it, so the slider reopens at the last
        // chosen position within 0 to 1.
        slider.setValue(landscape.context.defaultView.manifest.maskBlurRadius)
        slider.setMin(0f)
        slider.setMax(1f)
        slider.setLabel(Localizer.translate("Sky edge"))
        slider.setDiscrete(false)
        slider.onChange.add(this::onSliderValueChange)
        slider.onPress.add(this::onSliderPress)
        slider.onRelease.add(this::onSliderRelease)

        val copyrightBar = HorizontalLayout()
        copyrightBar.setGap(screen.gap)

        val hBar = LayoutContainer(copyrightBar)
        // Index 0 puts the button bar first in hContainer.
        host.hContainer.addChildAt(hBar, 0)
        hBar.addChild(horizonButton)

        if (AppFlags.isBeta()) {
            hBar.addChild(eraseSkyManuallyButton)
        }
        screen.addChild(sliderContainer)
        // A 16 dp padding, used on all four sides of the slider.
        val maxRadius = screen.requireStage().uiManager().dpScale() * 16

        slider.setPaddingLeft(maxRadius)
        slider.setPaddingTop(maxRadius)
        slider.setPaddingRight(maxRadius)
        slider.setPaddingBottom(maxRadius)
        slider.validate()
        // validate() runs first so the height includes the padding and can be reserved as the
        // bottom inset.
        screen.setBottomInset(slider.height.toInt())
    }

    override fun doLayout() {
        // Layout must only run once the container is on a stage.
        checkNotNull(sliderContainer.stage)
        sliderContainer.x = 0f
        sliderContainer.y = screen.topPanel().let { it.y + it.height }
        sliderContainer.width = screen.width
    }

    private class PhotoMaskerTask(val photoMasker: PhotoMasker, val landscape: Landscape) : ScopedTask(Platform.workerThread()) {
        override fun doRun() {
            photoMasker.start()
        }

        override fun doFinish(event: TaskEvent) {
            // A cancelled pass drops its mask. A pass that did not succeed applies nothing.
            if (isCancelled()) {
                photoMasker.clear()
            }
            if (!isSuccess()) {
                return
            }

            // Throws if the landscape view is not a FenneRenView or has no render target. The mask
            // is cleared once its width and sample size have been copied.
            val renderTarget = checkNotNull((landscape.view as FenneRenView).renderTarget)
            renderTarget.setMaskWidth(photoMasker.maskWidth())
            renderTarget.setSampleSize(photoMasker.sampleSize())
            log("SkyEdgePage, photo applied, sampleSize=${photoMasker.sampleSize()}")
            photoMasker.clear()
        }
    }
}
