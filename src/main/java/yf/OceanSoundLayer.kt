/*
 * Plays three looping ocean sounds whose volumes follow a value read from the scene's event box
 * and mapped through WaterLayer's curve. The companion builds the load task from ocean1..3.ogg in
 * a directory, and the layer takes the loops by index 0, 1 and 2. Pause and playback callbacks
 * switch the loops on or off. They also add or remove a landscape listener, so volumes are
 * recomputed on landscape changes only while the layer is available and playback is allowed.
 * Disposal releases the loops and drops the listener.
 */
package yf

import yo.lib.mp.gl.landscape.context.AppContext
import oa.SoundLayer
import oa.SoundLayerTask
import audio.SoundLoop
import audio.SoundPool2
import audio.SoundPoolFactory
import rs.core.event.DeltaEvent
import rs.core.file.FileHandle
import rs.core.task.TaskEvent
import geometry.Platform
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer
import z9.AppdataPackTask

class OceanSoundLayer(private val landscapeContext: AppContext, private val loadTask: OceanLoadTask) : SoundLayer(landscapeContext.soundContext) {

    /**
     * Indices match the order in create: 0 is ocean1.ogg, 1 is ocean2.ogg and 2 is ocean3.ogg.
     */
    private val oceanLoop1 = loadTask.loops[0]
    private val oceanLoop2 = loadTask.loops[1]
    private val oceanLoop3 = loadTask.loops[2]

    /**
     * Loops start silent and get their volumes only when updateLoopVolumes runs.
     */
    init {
        oceanLoop1.volume = 0f
        oceanLoop2.volume = 0f
        oceanLoop3.volume = 0f
        oceanLoop1.isActive = isPlaybackAllowed
        oceanLoop2.isActive = isPlaybackAllowed
        oceanLoop3.isActive = isPlaybackAllowed
    }

    override fun onDispose() {
        oceanLoop1.dispose()
        oceanLoop2.dispose()
        oceanLoop3.dispose()
        landscapeContext.landscape.removeListener(this::onLandscapeContextChange)
    }


    override fun onPausedChanged(paused: Boolean) {
        oceanLoop1.isActive = !paused
        oceanLoop2.isActive = !paused
        oceanLoop3.isActive = !paused
        updateListenerRegistration()
        if (!paused && isAvailable) {
            updateLoopVolumes()
        }
    }

    override fun onPlaybackChanged(playing: Boolean) {
        if (playing && isPlaybackAllowed) {
            updateLoopVolumes()
        }
        // Every playback change resets all three loops, then leaves them active only if playback
        // is allowed.
        oceanLoop1.reset()
        oceanLoop2.reset()
        oceanLoop3.reset()
        oceanLoop1.isActive = isPlaybackAllowed
        oceanLoop2.isActive = isPlaybackAllowed
        oceanLoop3.isActive = isPlaybackAllowed

        updateListenerRegistration()
    }

    /**
     * Registered as a listener on the landscape context while the layer is available and playback is allowed.
     */
    fun onLandscapeContextChange(event: DeltaEvent) {
        updateLoopVolumes()
    }

    /**
     * If the event box value is invalid, value stays 0. With m = value^1.5, q is 1 at m 0.5 and
     * falls to 0 at m 0 or 1, so loop 2 (k = q*0.5) is loudest midway, while w dips to 0.2 there.
     * Example m=0: q=0, w=1, t=0.5, giving loop 1 0.05 and loops 2 and 3 0. Example m=1: loops 1
     * and 2 are 0 and loop 3 is 0.5.
     */
    private fun updateLoopVolumes() {
        var value = 0f
        val eventBox = landscapeContext.getScene().eventBox
        if (eventBox.value.isValid()) {
            value = WaterLayer.curve.map(eventBox.value.getFloat())
        }
        val m = Math.pow(value.toDouble(), 1.5).toFloat()
        val v = Math.abs(m - 0.5f)
        val q = 1f - 2f * v
        val w = 1f - 0.8f * q
        val f = 0.5f
        val k = q * f
        // t clamps 10*m into [0.5, 1] and reaches 1 once m is 0.1 or more.
        val t = Math.max(Math.min(Math.max(m * 10f, 0f), 1f), 0.5f)
        oceanLoop1.volume = w * f * (1f - m) * t * 0.2f
        oceanLoop2.volume = k * 0.8f * 0.3f
        oceanLoop3.volume = w * f * m * 1f
    }

    private fun updateListenerRegistration() {
        val shouldHave = isAvailable && isPlaybackAllowed
        val isRegistered = landscapeContext.landscape.hasListener(this::onLandscapeContextChange)
        // Returning when the state already matches keeps the listener from being added twice or
        // removed when absent.
        if (shouldHave == isRegistered) return
        if (shouldHave) {
            landscapeContext.landscape.addListener(this::onLandscapeContextChange)
        } else {
            landscapeContext.landscape.removeListener(this::onLandscapeContextChange)
        }
    }

    class OceanLoadTask(pool: SoundPool2, dir: FileHandle, val loops: Array<SoundLoop>) :
        SoundLayerTask(pool, dir, loops)

    companion object {


        /**
         * Creates the load task for the three ocean sound loops found in [dir].
         */
        fun create(landscapeContext: AppContext, dir: FileHandle): OceanLoadTask {
            val pool = SoundPoolFactory.create(checkNotNull(landscapeContext.soundContext))
            val loops = arrayOf<SoundLoop>(
                pool.createLoop(dir.getPath() + "/ocean1.ogg"),
                pool.createLoop(dir.getPath() + "/ocean2.ogg"),
                pool.createLoop(dir.getPath() + "/ocean3.ogg")
            )
            val result = OceanLoadTask(pool, dir, loops)
            // The event is not used; starting the load only refreshes the pack's usage mark.
            result.onStartSignal.listen { event: TaskEvent? -> OceanSoundLayer.onLoadStarted(event!!) }
            return result
        }

        private fun onLoadStarted(thatEvent: TaskEvent) {
            markAppdataUsage()
        }

        private fun markAppdataUsage() {
            Platform.get().cleanup()
            val repo = YoModel.appdataRepo
            // The retention is 1000*60*60*24*7 ms, that is 604,800,000 ms or seven days.
            repo.markFileUsage("water/ocean_sound_pack_0", 1000L * 60 * 60 * 24 * 7)
        }

        /**
         * Creates the appdata pack load task for this layer's sound pack.
         */
        fun createAppdataPack(): AppdataPackTask {
            val url = AppdataServer.SERVER_URL + "/water"
            val appdataDir = "appdata/water"
            return AppdataPackTask("ocean_sound_pack", 0, url, appdataDir)
        }
    }
}
