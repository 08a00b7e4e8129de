/*
 * Builds the ocean landscape: a water layer, sea life, seagulls, a reflection and, when the egg
 * hunt is on, a floating egg part. `doInit` creates the objects. `doPreload` loads the appdata
 * sound pack and an audio file on the thread pool, plus the water layer's own assets, all under a
 * 2000 timeout. `doStageAdded` then configures the water layer, and `doStageReady` sets up the
 * projector and reflection before applying the landscape's custom JSON. `fishAndShips` is written
 * by `applyLandscapeInfo` and read by `updateLifeVisibility`, so the first must run before the
 * second.
 */
package ocean.scene

import yo.lib.mp.gl.landscape.context.AppContext
import bounds.Bounds
import config.AppFlags
import flock.Birds
import gpu.GpuInfo
import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonObject
import z9.AppdataPackTask
import geometry.Platform
import render.Projector
import rs.core.file.FileHandle
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import rs.core.task.TimeoutTask
import rs.lib.mp.pixi.InspectorFolderController
import scenery.ColorTransform
import app.landscape.download.Landscape
import app.landscape.download.LandscapeReflection
import app.landscape.download.LandscapeView
import yf.OceanSoundLayer
import yf.OceanSoundLayer.OceanLoadTask
import yf.WaterLayer
import yf.WaterLayerLoadTask
import yo.lib.mp.model.appdata.AppdataFileDownloadTask
import yo.lib.mp.model.landscape.LandscapeInfoDelta

class OceanLandscape : Landscape() {
    lateinit var waterLayer: WaterLayer
    lateinit var life: Life
    private lateinit var birds: Birds
    lateinit var reflection: LandscapeReflection
    /**
     * Assigned from a task callback once the sound pack succeeds, and cancelled on dispose.
     */
    var musicTask: OceanLoadTask? = null
    /**
     * Stays null unless the audio download succeeds.
     */
    var resultFile: FileHandle? = null

    private var fishAndShips = false

    /**
     * Reads three custom JSON flags: sand (default true), fishAndShips (default true) and ice
     * (default false). `info` must already be set, otherwise `checkNotNull` throws
     * IllegalStateException.
     */
    private fun applyLandscapeInfo() {
        val landscapeInfo = checkNotNull(info)
        val customJson = landscapeInfo.customJson

        val sand = JsonHelper.getBoolean(customJson, "sand", true)
        waterLayer.setSandVisible(sand)

        // toggle the birds if fishAndShips changed
        fishAndShips = JsonHelper.getBoolean(customJson, "fishAndShips", true)
        // The wanted state is compared with the birds' current parent, so they are only added or
        // removed on a change and never added twice.
        if (fishAndShips != (birds.parent != null)) {
            if (fishAndShips) {
                view.addChild(birds)
            } else {
                view.removeChild(birds)
            }
        }

        val ice = JsonHelper.getBoolean(customJson, "ice", false)
        waterLayer.setIceVisible(ice)
    }

    /**
     * Life is shown only when fishAndShips is on and the water is not both in winter and
     * ice-covered. For example, winter with ice hides it, while ice outside winter still shows it.
     * Comparing against the parent keeps the add and remove calls from repeating.
     */
    private fun updateLifeVisibility() {
        val isWinter = context.getSeasonModel().getSeasonId() == "winter"
        val iceCovered = isWinter && waterLayer.isIceCovered()
        val lifeVisible = fishAndShips && !iceCovered
        if (lifeVisible != (life.parent != null)) {
            if (lifeVisible) {
                view.addChild(life)
            } else {
                view.removeChild(life)
            }
        }
    }

    override fun doDispose() {
        waterLayer.dispose()
        // The music task is cancelled on the thread pool rather than on the calling thread.
        Platform.threadPool().post({ cancelMusicTask(this) })
        super.doDispose()
    }

    override fun doInit() {
        setView(LandscapeView(this))
        camera.setPosition(0f, 0f)
        camera.setZoom(1f)

        waterLayer = WaterLayer(camera)

        life = Life(waterLayer)
        // Life is added unconditionally here. `updateLifeVisibility` removes it later if needed.
        view.addChild(life)

        birds = Birds(300f, "birds", "life")
        birds.setY(-100f)
        birds.type = "seagull"
        birds.setSpeed(0f)
        view.addChild(birds)

        reflection = LandscapeReflection(context)
        // The hunt's egg floats on the water only when the hunt is on at init, as the station's eggs.
        if (context.eggHunt.isEnabled) view.parts.addPart(OceanEggPart())

        if (context.mode == 4) {
            colorTransforms.add(ColorTransform(-12029034, -9660233, -9261852))
        }
    }

    /**
     * Sand and ice are applied here, before `doStageReady` runs `applyLandscapeInfo`, so the water
     * layer is configured as soon as it joins the stage.
     */
    override fun doStageAdded() {
        val landscapeInfo = checkNotNull(info)
        val customJson: JsonObject = landscapeInfo.customJson
        val sand = JsonHelper.getBoolean(customJson, "sand", true)
        val ice = JsonHelper.getBoolean(customJson, "ice", false)

        val stageContainer = view.container
        waterLayer.setReflection(reflection)
        waterLayer.x = 0f
        waterLayer.y = 0f
        waterLayer.setSize(landscapeWidth, landscapeHeight)
        // One GPU and OS check gates the splash and foam effects. Bubbles also need the inspector
        // to be enabled.
        val supportsFull = supportsFullEffects()
        waterLayer.setFullEffects(supportsFull)
        waterLayer.setSandVisible(sand)

        waterLayer.setFishVisible(false)
        waterLayer.setWavesEnabled(true)
        waterLayer.setSplashEnabled(supportsFull)
        waterLayer.setFoamEnabled(supportsFull)
        waterLayer.setBubblesEnabled(InspectorFolderController.isEnabled() and supportsFull)
        waterLayer.setIceVisible(ice)

        // Index 0 places the water behind every other child of the stage container.
        stageContainer.addChildAt(waterLayer, 0)
    }

    override fun doStageReady() {
        projector = Projector()
        projector.setFov(25f)
        projector.setOffsetY(-landscapeHeight.toFloat())
        projector.setDepth(landscapeHeight)
        // The reflection is inserted at index 0 so it draws beneath the landscape's other
        // children.
        addChildAt(reflection, 0)
        reflection.setBounds(Bounds.Rect(stageContext.bounds))
        applyLandscapeInfo()
        updateLifeVisibility()
    }

    /**
     * A ThreadSwitchTask builds and runs the sound work on the thread pool. The sound pack, once
     * it succeeds, chains a sound-load task, and an independent download stores its file. The
     * water-layer load runs alongside, and the whole preload is wrapped in a 2000 timeout.
     */
    override fun doPreload(parent: CompositeTask) {
        val preloadTask = CompositeTask()
        preloadTask.name = "OceanLandscape.preloadTask"

        val appContext = context
        val landscape = this
        val threadTask = ThreadSwitchTask(Platform.threadPool(), object : TaskBuilder {
            private fun onPackFinished(packTask: AppdataPackTask, oceanLandscape: OceanLandscape, c: AppContext, event: TaskEvent) {
                if (packTask.isSuccess) {
                    val loadTask = OceanSoundLayer.create(c, FileHandle(packTask.result.path))
                    loadTask.setOnFinishCallbackFun { onMusicLoadFinished(loadTask, oceanLandscape, c, it) }
                    loadTask.start()
                    oceanLandscape.musicTask = loadTask
                }
            }

            private fun onMusicLoadFinished(task: OceanLoadTask, oceanLandscape: OceanLandscape, c: AppContext, event: TaskEvent) {
                // A sound layer is added only if loading succeeded and produced at least one
                // sound. It starts paused.
                if (task.isSuccess && task.sounds().isNotEmpty()) {
                    val water = oceanLandscape.waterLayer
                    val layer = OceanSoundLayer(c, task)
                    layer.setPaused(true)
                    water.addSoundLayer(layer)
                }
            }

            private fun onDownloadFinished(oceanLandscape: OceanLandscape, event: TaskEvent) {
                val task = event.task as AppdataFileDownloadTask
                if (task.isSuccess) {
                    oceanLandscape.resultFile = task.getResultFile()
                }
            }

            override fun build(): Task2 {
                val mainTask = CompositeTask()
                mainTask.name = "Ocean.main"
                val packTask = OceanSoundLayer.createAppdataPack()
                packTask.setOnFinishCallbackFun { event -> onPackFinished(packTask, landscape, appContext, event) }
                mainTask.add(packTask)

                val downloadTask = AppdataFileDownloadTask("landscape/ocean/titanic_sinking_0.ogg", 604800000L)
                downloadTask.setOnFinishCallbackFun { event -> onDownloadFinished(landscape, event) }
                mainTask.add(downloadTask)
                return mainTask
            }
        })

        // `preloadFinished` is called from the thread task's start signal, not from its finish.
        threadTask.onStartSignal.addListener { event -> onPreloadFinished(this, threadTask, event as TaskEvent) }
        preloadTask.add(threadTask)

        preloadTask.add(WaterLayerLoadTask(waterLayer))
        parent.add(TimeoutTask(2000, preloadTask))
    }

    override fun takeShot(shotId: String, callback: () -> Unit) {
        life.reset()
        life.shoot()
        callback.invoke()
    }

    override fun playTrack(trackId: String) {
        life.reset()
        life.startTrack(trackId)
    }

    override fun doDelta(delta: LandscapeInfoDelta) {
        applyLandscapeInfo()
        updateLifeVisibility()
    }

    override fun doLifeUpdate() {
        updateLifeVisibility()
    }

    override fun doPlayChange(play: Boolean) {
        waterLayer.setPlay(play)
    }

    companion object {
        /**
         * Returns false on Android below API 24. On screens whose larger side is at least 1400, it
         * also returns false when a known GPU has a fill rate below 3. For example, a 1920-wide
         * screen with fill rate 2.5 gives false, while an unknown GPU falls through to the OS
         * check alone.
         */
        fun supportsFullEffects(): Boolean {
            val oldAndroid = AppFlags.osName == "Android" && AppFlags.osVersion < 24
            if (Math.max(AppFlags.screenWidth, AppFlags.screenHeight) >= 1400) {
                val currentGpu = GpuInfo.instance.findCurrentGpu()
                if (currentGpu != null && currentGpu.fillRate < 3f) {
                    return false
                }
            }
            return !oldAndroid
        }

        private fun onPreloadFinished(oceanLandscape: OceanLandscape, task: ThreadSwitchTask, event: TaskEvent) {
            oceanLandscape.preloadFinished(task)
        }

        private fun cancelMusicTask(oceanLandscape: OceanLandscape) {
            oceanLandscape.musicTask?.cancel()
        }
    }
}
