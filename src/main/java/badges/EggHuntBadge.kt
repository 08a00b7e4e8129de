/*
 * Shows egg hunt progress as an egg icon, the number of eggs still missing and a highlight that
 * turns on after 30 seconds without a count change. updateState reads the controller's enabled
 * flag and the cached count, and dispatches a BadgeEvent only when the flag flips. Clock and
 * enabled-change listeners live from construction to disposal, while the model and egg-found
 * listeners live only while the badge is on stage. Taps and egg finds become hints that point to
 * the landscape holding the next missing egg. A count of zero leads to the completion dialog or a
 * replay offer.
 */
package badges

import ca.TapListener
import app.localization.Localizer
import app.reporting.Analytics
import i8.DeviceProfile
import label.LabelFactory
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.ui.EventBox as AlertButton
import display.CopyrightBar as GameView
import app.header.Hint
import geometry.Platform as Threads
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel

class EggHuntBadge(private val view: GameView): Badge() {
    private var enabled = false
    private var missingEggCount = 0
    /**
     * Built lazily from the landscape model's renderer, but init touches it, so it exists from
     * construction on.
     */
    val highlight: EggHighlight by lazy {
        val model = this.view.getLandscapeView().getContext().getModel()
        EggHighlight(model.engine.renderer)
    }
    private val tapListener = TapListener()
    private val tapCallback = object : TapListener.Callback {
        override fun onTap(e: InteractionEvent) {
            // With nothing missing, a tap offers a replay instead of a hint.
            if (missingEggCount == 0) {
                Threads.getMain().execute { showPlayAgain() }
                return
            }
            val id = view.getLandscapeView().landscape.getInfo().id
            val egg = model().findNextMissingEgg(id)
            // An egg in another landscape gets an overlay hint. Otherwise, including when no egg
            // is found, the badge shows an alert hint, which needs a next egg to exist.
            if (egg != null && egg.landscapeId != id) {
                showOtherLandscapeHint()
            } else {
                showNextEggHint()
            }
        }
    }
    private val stageListener = rs.core.event.EventListener(
        fun(it: Any?) {
            this.updateState()
        }
    )
    private val enabledListener = rs.core.event.EventListener(
        fun(it: Any?) {
            this.updateState()
        }
    )
    private val timerListener = rs.core.event.EventListener(
        fun(it: j8.RsTimer) {
            this.highlight.setActive(true)
        }
    )
    private val eggIcon: rs.lib.mp.pixi.Sprite
    private var countLabel: label.TextLabel
    /**
     * startTimer sets its delay to 30000 ms before every start, and each tick turns the highlight
     * on.
     */
    private val refreshTimer = j8.RsTimer(16, 1)
    private val modelListener = rs.core.event.EventListener(
        fun(it: Any?) {
            val findMissingEggsCount = this.model().findMissingEggsCount()
            // An unchanged count means nothing to do; doStageAdded seeds the cached value so the
            // first event compares against the real count.
            if (this.missingEggCount == findMissingEggsCount) return
            this.missingEggCount = findMissingEggsCount
            // Any change restarts the idle timer and hides the highlight, so the glow appears only
            // after 30 idle seconds while eggs remain.
            this.refreshTimer.stop()
            if (findMissingEggsCount != 0) {
                this.startTimer()
            }
            this.highlight.setActive(false)
            if (findMissingEggsCount != 0) {
                // Logged only when the count lands on exactly 15.
                if (findMissingEggsCount == 15) {
                    Threads.getMain().post {
                        val params = HashMap<String, String>()
                        params["action"] = "firstEggFound"
                        Analytics.logEvent("eggHunt", params)
                    }
                }
            } else {
                // At zero missing, this resets the trial start, shows the completion dialog and
                // logs completion, all on the main thread.
                Threads.getMain().post {
                    YoModel.licenseManager.resetTrialStart()
                    this.showAllEggsFound()
                    val params = HashMap<String, String>()
                    params["action"] = "complete"
                    Analytics.logEvent("eggHunt", params)
                }
            }
            this.updateState()
        }
    )
    private val eggFoundListener = rs.core.event.EventListener(
        fun(it: Any?) {
            val id = this.view.getLandscapeView().landscape.getInfo().id
            val egg = this.model().findNextMissingEgg(id)
            // After a find, this points the player elsewhere only when the next egg is in another
            // landscape.
            if (egg != null && egg.landscapeId != id) {
                this.showOtherLandscapeHint()
            }
        }
    )
    
    init {
        val atlas = oc.AppHost.instance.getUiAtlas()
        val dpiScale = view.getStage().getUiManager().getDpiScale()
        // The minimum size is a square whose side is 48 times the device density.
        this.minHeight = DeviceProfile.getDensity() * 48f
        this.minWidth = this.minHeight
        val icon = rs.lib.mp.pixi.Sprite(atlas.getTexture("egg"))
        // Example: a phone at dpiScale 2 gives 0.2 * 2 = 0.4.
        val iconScale = (if (DeviceProfile.isTablet()) 0.34f else 0.2f) * dpiScale
        icon.setScaleX(iconScale)
        icon.setScaleY(iconScale)
        this.eggIcon = icon
        this.addChild(this.eggIcon)
        val fontManager = view.getStage().getUiManager().getFontManager()
        val label = LabelFactory.create(fontManager.getMediumFont())
        label.setText("?")
        label.alignment = 0
        val shadow = ca.DropShadow(0x888888, 0.8f)
        shadow.offsetY = 2f
        shadow.offsetX = 2f
        label.setShadow(shadow)
        this.addChild(label)
        this.countLabel = label
        // Added after the label so it draws above it, and scaled like the icon it overlays.
        this.addChild(this.highlight.getSprite())
        val scale = this.eggIcon.getScale()
        this.highlight.getSprite().setScaleX(scale)
        this.highlight.getSprite().setScaleY(scale)
        this.highlight.setActive(false)
        this.refreshTimer.onTick.add(this.timerListener)
        this.setInteractive(true)
        this.tapListener.add(this, this.tapCallback)
        // Subscribed here and removed in doDispose, unlike the model listeners, which follow the
        // stage.
        view.getModelContext().getMomentModel().clock.onChange.add(this.stageListener)
        this.model().onEnabledChange.add(this.enabledListener)
    }
    
    override fun isBadgeVisible(): Boolean {
        return this.enabled
    }
    
    protected override fun doDispose() {
        this.view.getModelContext().getMomentModel().clock.onChange.remove(this.stageListener)
        this.model().onEnabledChange.remove(this.enabledListener)
        this.tapListener.remove()
        super<Badge>.doDispose()
    }
    
    protected override fun doStageAdded() {
        val model = this.model()
        model.onChange.add(this.modelListener)
        model.onEggFound.add(this.eggFoundListener)
        // Seeds the count before any model event, so modelListener's change test and the timer
        // start from the current value.
        this.missingEggCount = model.findMissingEggsCount()
        if (this.missingEggCount != 0) {
            this.startTimer()
        }
        this.updateState()
    }
    
    protected override fun doStageRemoved() {
        this.model().onChange.remove(this.modelListener)
        this.model().onEggFound.remove(this.eggFoundListener)
        // Leaving the stage stops the timer and hides the highlight; it stays off until the timer
        // fires again after doStageAdded.
        this.highlight.setActive(false)
        this.refreshTimer.stop()
    }
    
    override fun layoutContent() {
        val dpiScale = this.requireStage().getUiManager().getDpiScale()
        this.eggIcon.setX(0f)
        this.eggIcon.setY(-2.5f * dpiScale)
        val gap = dpiScale * 0
        // The label sits right of the icon, since gap is zero, and is centred on the icon's
        // vertical middle, as is the highlight. Example: a 40 by 40 icon at y -5 with a label 20
        // high gives label y -5 + 20 - 10 = 5 and a size of 40 plus the label width by 40.
        this.countLabel.setX(this.eggIcon.getWidth() + gap)
        this.countLabel.setY(this.eggIcon.getY() + this.eggIcon.getHeight() / 2f - this.countLabel.getHeight() / 2f)
        val sprite = this.highlight.getSprite()
        sprite.setX(this.eggIcon.getX())
        sprite.setY(this.eggIcon.getY() + this.eggIcon.getHeight() / 2f - sprite.getHeight() / 2f)
        this.setSize(this.eggIcon.getWidth() + gap + this.countLabel.getWidth(), this.eggIcon.getHeight())
        super<Badge>.layoutContent()
    }
    
    override fun start() {
        this.updateState()
    }
    
    private fun showNextEggHint() {
        // checkNotNull throws IllegalStateException when the current landscape has no next missing
        // egg.
        val landscapeId = checkNotNull(this.findNextEggLandscapeId())
        Threads.getMain().post {
            val text = this.getHintText(landscapeId)
            // ":(" is shown when getHintText returns null, that is, when LandscapeInfoCollection
            // does not know the landscape id.
            this.showIdea(text ?: ":(")
        }
    }
    
    private fun showOtherLandscapeHint() {
        val landscapeId = checkNotNull(this.findNextEggLandscapeId())
        // Builds the text on the main thread, then hands the showing of the overlay Hint to
        // threadController.
        Threads.getMain().post {
            val text = this.getHintText(landscapeId)
            val message = text ?: ":("
            this.threadController.post {
                val landscapeView = this.view.getLandscapeView()
                val hint = Hint(landscapeView.getOverlay(), null)
                hint.setText(message)
                hint.show()
            }
        }
    }
    
    // Restarts the 30 second timer that triggers the highlight
    private fun startTimer() {
        this.refreshTimer.reset()
        this.refreshTimer.setDelay(30000L)
        this.refreshTimer.start()
    }
    
    private fun updateState() {
        val enabled = this.view.getLandscapeView().getController().eggHunt.isEnabled
        // Only a flip of the enabled flag is announced, and the container uses it to add or remove
        // the badge.
        if (this.enabled != enabled) {
            this.enabled = enabled
            this.onChange.dispatch(BadgeEvent(this))
        }
        // At zero the number is hidden, leaving just the icon.
        val showCount = this.missingEggCount != 0
        this.countLabel.setVisible(showCount)
        if (showCount) {
            this.countLabel.setText("" + this.missingEggCount)
        }
        this.invalidate()
    }
    
    private fun findNextEggLandscapeId(): String? {
        val id = this.view.getLandscapeView().landscape.getInfo().id
        val egg = this.model().findNextMissingEgg(id) ?: return null
        return egg.landscapeId
    }
    
    private fun getHintText(landscapeId: String): String? {
        val info = LandscapeInfoCollection.getOrNull(landscapeId) ?: return null
        // A landscape found in the collection must have a manifest name, or checkNotNull throws.
        val name = checkNotNull(info.manifest.name)
        return Localizer.format("Look for eggs in {0} landscape", Localizer.get(name))
    }
    
    private fun model(): EggHuntModel {
        return this.view.getLandscapeView().getContext().getModel().eggHunt
    }
    
    private fun showIdea(text: String) {
        val alert = this.view.getDialogs().createAlert()
        alert.setTitle(Localizer.get("Idea"))
        alert.setMessage(text)
        alert.show()
    }
    
    private fun showAllEggsFound() {
        // trimIndent drops the blank first and last lines and the indentation, leaving the
        // greeting followed by one line break, so the reward below starts after an empty line.
        var text = ("\n            " + Localizer.get("Good job.") + "\n            \n            ").trimIndent()
        // The reward text is added only for a free license when ads are available.
        if (YoModel.licenseManager.isFree() && cc.Ads.isAvailable()) {
            val reward = Localizer.get("Your reward")
            val noAds = Localizer.format("No advertising for {0} days", "7")
            text = text + "\n" + reward + " - " + noAds
        }
        val dialog = this.view.getDialogs().createImageDialog()
        dialog.setTitle(Localizer.get("You have found all the eggs!"))
        dialog.setMessage(text)
        dialog.setImageId("egg_hunt_welcome")
        dialog.show()
    }
    
    private fun showPlayAgain() {
        val alert = this.view.getDialogs().createAlert()
        alert.setTitle(Localizer.get("Easter egg hunt"))
        alert.setMessage(Localizer.get("Play again?"))
        alert.addButton(AlertButton(Localizer.get("Yes")) {
            val params = HashMap<String, String>()
            params["action"] = "restart"
            Analytics.logEvent("eggHunt", params)
            this.threadController.post {
                if (!this.view.getHost().isFinishing()) {
                    this.view.getLandscapeView().getContext().getModel().eggHunt.restart()
                }
            }
        })
        alert.show()
    }
    
    companion object
}
