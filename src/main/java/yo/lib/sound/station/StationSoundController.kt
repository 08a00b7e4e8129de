/*
 * Keeps a set of station sound controllers in step with the landscape context. One SoundContext is
 * built first and shared by the ambient, wind, bird and cricket controllers. start() subscribes to
 * context changes and applies the current state once. After that, each full or landscape change,
 * and each astro change that moves the sun elevation, runs reflectModel(). dispose() unsubscribes
 * and then disposes the ambient controller, the wind controller and the sound context.
 */
package yo.lib.sound.station

import yo.lib.mp.gl.landscape.context.AppContext
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import settings.SoundSettings
import app.wind.WindModel
import yo.lib.mp.gl.sound.BirdMultiSoundController
import yo.lib.mp.gl.sound.CricketSoundController
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController

class StationSoundController(private val context: AppContext, windModel: WindModel) {

    private var soundContext: SoundContext = SoundContext(context.soundManager, context)
    private var ambientController = StationAmbientSoundController(this.soundContext)
    private var windController: WindSoundController = yo.lib.mp.gl.sound.WindSoundController(this.soundContext, windModel)
    private val birdMultiController: BirdMultiSoundController = yo.lib.mp.gl.sound.BirdMultiSoundController(this.soundContext)
    private val cricketController: CricketSoundController = yo.lib.mp.gl.sound.CricketSoundController(this.soundContext)

    /**
     * Starts as NaN, and NaN never equals any number, so the first astro delta always counts as a
     * change and triggers a refresh.
     */
    private var currentSunElevation = Double.NaN

    init {
        this.soundContext.settings = SoundSettings()
        this.windController.enabled = false
    }

    fun dispose() {
        this.context.onChange.unsubscribe(this.onLandscapeContextChange)
        this.ambientController.dispose()
        this.windController.dispose()
        this.soundContext.dispose()
    }

    fun setPlay(play: Boolean) {
        this.soundContext.setPlay(play)
    }

    /**
     * Subscribing comes before the first reflectModel(), so later context changes are seen.
     * Nothing plays according to the model until start() is called.
     */
    fun start() {
        this.context.onChange.subscribe(onLandscapeContextChange)
        this.reflectModel()
    }

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as LandscapeContextDelta
            // A full or landscape change always refreshes, whatever the elevation is, and records
            // the new elevation for later astro checks.
            if (delta.all || delta.landscapeChanged) {
                this@StationSoundController.currentSunElevation = this@StationSoundController.context.model.momentModel.astro().sun.elevation
                this@StationSoundController.reflectModel()
            } else {
                var momentDelta = delta.momentDelta
                if (momentDelta != null) {
                    if (momentDelta.astro) {
                        val sunElevation = this@StationSoundController.context.model.momentModel.astro().sun.elevation
                        // An astro delta refreshes only if the elevation really moved. For
                        // example, 12.5 followed by 12.5 does nothing, while 12.5 followed by 12.6
                        // refreshes.
                        if (this@StationSoundController.currentSunElevation != sunElevation) {
                            this@StationSoundController.currentSunElevation = sunElevation
                            this@StationSoundController.reflectModel()
                        }
                    }
                }
            }
        }
    }

    private fun reflectModel() {
        // The shared context is invalidated before any controller reads it, so the wind, bird and
        // cricket updates all work from fresh state.
        this.soundContext.invalidate()
        this.windController.refresh()
        this.birdMultiController.update()
        this.cricketController.update()
    }
}
