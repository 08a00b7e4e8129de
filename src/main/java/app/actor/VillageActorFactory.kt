/*
 * Builds the village's Spine actors and asset load tasks, and wires each one to the shared
 * VillageLifePart, which supplies the scene, the root container, the winter tint and node
 * positions. The create methods set an actor's assets, scale and position up front. They defer
 * skin, tint and parenting to a one-shot contextChangeEvent handler, so those steps wait for that
 * event. The load-task methods build SpineLoadTasks over the grandpa zip, and these pass the
 * loaded SpineObject on only when the task succeeded and was not cancelled. The spawn methods then
 * wrap such objects in actors placed at numbered nodes of life.spineState.
 */
package app.actor

import app.actor.SeasonalLandscape as VillageLandscape
import app.landscape.download.LandscapeView

import app.grandpa.GrandpaSnowman

import app.grandpa.GameController as VillageActorController

import app.math.Vector2

import color.ColorUtil

import rs.core.event.EventListener

import rs.core.task.TaskEvent
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.LineShape
import rs.lib.mp.spine.SpineAnimationData
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject

import actor2.SpineLandscapeActor

import geometry.DebugFlags

import app.chicken.Chicken

/**
 * Holds no state of its own beyond life; every scene value is read through it when used.
 */
class VillageActorFactory(
    private val life: VillageLifePart
) {

    /**
     * Runs on the cat's first context change: it selects the orange skin, then parents the actor
     * to the village root layer.
     */
    private fun setupCat(it: SpineLandscapeActor) {
        it.spine.skeleton.setSkin("orange")
        rootLayer.addChild(it)
    }

    fun createCat(): SpineLandscapeActor {
        val it = SpineLandscapeActor(landscapeView).apply {
            name = "cat"
            assetId = "cat"
            assetFolder = "cat"
            assetFiles = arrayOf("cat.skel")
            animationName = "walk/default"
            flipMode = 2
            setScale(0.32812497f)
            worldX = -54f
            worldY = 0f
            worldZ = 326f
            // Registered with once, so a later context change does not reskin the cat or add it to
            // rootLayer again.
            contextChangeEvent.once {
                setupCat(it)
            }
        }
        return it
    }

    private fun setupChicken(it: SpineLandscapeActor) {
        // Tints the circle attachment with life.winterTint before the chicken is parented.
        it.spine.setAttachmentColor("circle", this.life.winterTint)
        rootLayer.addChild(it)
    }

    /**
     * The skeleton file is skel plus ".skel", so passing "white" loads "white.skel"; every other
     * setting is the same for every chicken.
     */
    fun createChicken(skel: String): SpineLandscapeActor {
        val it = SpineLandscapeActor(this.landscapeView).apply {
            name = "chicken"
            assetId = "chicken"
            assetFolder = "chicken"
            assetFiles = arrayOf(skel + ".skel")
            animationName = "walk"
            flipMode = 1
            setScale(0.1F)
            interactive = false
            contextChangeEvent.once {
                setupChicken(it)
            }
        }
        // The Chicken script is attached right away, before the context change that adds the actor
        // to rootLayer.
        it.runScript(Chicken(it))
        return it
    }

    /**
     * Tints the shadow attachment of source, the actor the handler was registered on, and adds the
     * handler's argument to the root layer.
     */
    private fun setupCow(source: SpineLandscapeActor, it: SpineLandscapeActor) {
        source.spine.setAttachmentColor("shadow", this.life.winterTint)
        rootLayer.addChild(it)
    }

    fun createCow(): SpineLandscapeActor {
        val it = SpineLandscapeActor(this.landscapeView).apply {
            name = "cow"
            assetId = "cow"
            assetFolder = "cow"
            assetFiles = arrayOf("cow.skel")
            animationName = "walk/default"
            flipMode = 2
            setScale(0.124999985f)
            worldZ = 10000f
            contextChangeEvent.once {
                setupCow(this, it)
            }
        }
        return it
    }

    private fun setupDog(it: SpineLandscapeActor) {
        // The sausage slot gets the transform from createColorTransform(0f), and the Shadow slot
        // gets a tint transform built from the winter tint.
        it.spine.setSlotColorTransform("Dog_profile-sausage_1", ColorUtil.createColorTransform(0f))
        it.spine.setSlotColorTransform("Shadow", ColorUtil.createTintTransform(this.life.winterTint))
        // The dog is added to the layer but left hidden after setup.
        it.isVisible = false
        rootLayer.addChild(it)
    }

    fun createDog(): SpineLandscapeActor {
        val it = SpineLandscapeActor(this.landscapeView).apply {
            animationName = "walk/default"
            name = "dog"
            assetId = "dog"
            assetFolder = "dog"
            assetFiles = arrayOf("dog.skel")
            flipMode = 2
            setScale(0.09374999f)
            worldX = -54f
            worldY = 0f
            worldZ = 326f
            contextChangeEvent.once {
                setupDog(it)
            }
        }
        return it
    }

    private fun addHomeOutEvent(it: SpineLandscapeActor) {
        // Adds a "flip" event at 50 to home_out/default2 on the grandma's state data.
        it.spine.stateData.addEvent("home_out/default2", 50, "flip")
    }

    /**
     * Sets the russian skin and the shadow tint on the argument's spine, hooks the skin tap
     * listener and parents the actor. It then syncs the trace line on source with the scene's
     * actorTraceEnabled flag.
     */
    private fun setupGrandma(source: SpineLandscapeActor, it: SpineLandscapeActor) {
        val spine = it.spine
        spine.skeleton.setSkin("russian")
        spine.setAttachmentColor("shadow", this.life.winterTint)
        it.onTap += this.life.grandmaSkinListener
        rootLayer.addChild(it)
        setTraceEnabled(source, sceneContext.actorTraceEnabled)
    }

    fun createGrandma(): SpineLandscapeActor {
        val it = SpineLandscapeActor(this.landscapeView).apply {
            name = "grandma"
            assetId = "grandma"
            assetFolder = "grandma"
            assetFiles = arrayOf("grandma.skel")
            animationName = "walk/0"
            flipMode = 1
            setScale(0.78124994f)
            // The home_out event is registered through onceBefore, in a handler separate from the
            // once setup below.
            contextChangeEvent.onceBefore {
                addHomeOutEvent(it)
            }
            contextChangeEvent.once {
                setupGrandma(this, it)
            }
        }
        return it
    }

    /**
     * Loads the grandpa's sound cues into one state data: chopping, kicking and shaking trees, and
     * the four dig groups. shake_apple_tree gets four snd events, at 16, 39, 62 and 82.
     */
    private fun addWoodcutterEvents(it: SpineLandscapeActor) {
        val stateData = it.spine.stateData
        stateData.addEvent("woodcutter/choop_wood", 160, "snd")
        stateData.addEvent("woodcutter/choop_wood_fail", 99, "snd")
        stateData.addEvent("woodcutter/choop_wood_fail_2", 161, "snd")
        stateData.addEvent("mini_scene/kick_the_apple_tree", 13, "snd")
        stateData.addEvent("mini_scene/kick_the_winter_tree", 15, "snd")
        stateData.addEvent("apple/shake_apple_tree", 16, "snd")
        stateData.addEvent("apple/shake_apple_tree", 39, "snd")
        stateData.addEvent("apple/shake_apple_tree", 62, "snd")
        stateData.addEvent("apple/shake_apple_tree", 82, "snd")
        stateData.addEvent("apple/shake_apple_tree_mega", 30, "snd")

        addDigEvents(stateData)
        addDigHoleEvents(stateData)
        addThrowOutShovelEvents(stateData)
        addHoleShovelEvents(stateData)
        stateData.addEvent("diging/throw_out_treasure", 26, "snd_ground_drop")
    }

    /**
     * Here source is the grandpa itself and it is the handler's argument. Source's spine gets the
     * holiday skin, three zero color transforms and a tinted glare, while it gets its hit rect
     * refreshed and is parented.
     */
    private fun setupHolidayGrandpa(source: SpineLandscapeActor, it: SpineLandscapeActor) {
        val spine = source.spine
        spine.skeleton.setSkin("holiday")
        spine.setSlotColorTransform("hat", ColorUtil.createColorTransform(0f))
        spine.setSlotColorTransform("hat_1", ColorUtil.createColorTransform(0f))
        spine.setSlotColorTransform("wite", ColorUtil.createColorTransform(0f))
        spine.setAttachmentColor("fx_0003_glare_1", this.life.winterTint)
        it.updateHitRect()
        rootLayer.addChild(it)
        setTraceEnabled(source, sceneContext.actorTraceEnabled)
    }

    fun createGrandpa(): SpineLandscapeActor {
        val it = SpineLandscapeActor(this.landscapeView)
        it.name = "grandpa"
        it.assetId = "grandpa"
        it.assetFolder = "grandpa"
        // Two skeleton files are listed, so grandpa.skel and fisherman.skel both belong to this
        // one actor.
        it.assetFiles = arrayOf("grandpa.skel", "fisherman.skel")
        it.animationName = "walk/0"
        it.flipMode = 1
        it.setScale(0.78124994f)
        // The woodcutter and dig events go on through onceBefore, apart from the once handler that
        // applies the skin.
        it.contextChangeEvent.onceBefore {
            addWoodcutterEvents(it)
        }
        it.contextChangeEvent.once { actor ->
            setupHolidayGrandpa(it, actor)
        }
        return it
    }

    /**
     * Applies the grey skin and the shadow_horse tint to source, then parents the handler's
     * argument.
     */
    private fun setupHorse(source: SpineLandscapeActor, it: SpineLandscapeActor) {
        val spine = source.spine
        spine.skeleton.setSkin("grey")
        spine.setAttachmentColor("shadow_horse", this.life.winterTint)
        rootLayer.addChild(it)
    }

    fun createHorse(): SpineLandscapeActor {
        val source = SpineLandscapeActor(landscapeView)
        source.name = "horse"
        source.assetId = "horse"
        source.assetFolder = "horse"
        source.assetFiles = arrayOf("horse.skel")
        source.animationName = "walk/default"
        source.flipMode = 2
        source.setScale(0.124999985f)
        source.contextChangeEvent.once {
            setupHorse(source, it)
        }
        return source
    }

    private fun setupPig(source: SpineLandscapeActor, it: SpineLandscapeActor) {
        val spine = source.spine
        // Clearing the tracks, setting empty animations with zero mix and resetting to the setup
        // pose leaves the pig at rest while playback stays on.
        spine.isPlaying = true
        spine.state.clearTracks()
        spine.state.setEmptyAnimations(0f)
        spine.skeleton.setToSetupPose()
        it.isVisible = false
        rootLayer.addChild(it)
    }

    fun createPig(): SpineLandscapeActor {
        val source = SpineLandscapeActor(this.landscapeView)
        source.name = "pig"
        source.assetId = "pig"
        source.assetFolder = "pig"
        source.assetFiles = arrayOf("pig.skel")
        source.animationName = "walk_1"
        source.flipMode = 2
        source.setScale(0.78124994f)
        // The pig is hidden at creation, and setupPig hides it again after parenting.
        source.isVisible = false
        source.contextChangeEvent.once {
            setupPig(source, it)
        }
        return source
    }

    private fun setupTractor(it: SpineLandscapeActor) {
        it.spine.setAttachmentColor("shadow_tractor", this.life.winterTint)
        rootLayer.addChild(it)
    }

    fun createTractor(): SpineLandscapeActor {
        val it = SpineLandscapeActor(this.landscapeView)
        it.animationName = "default"
        it.name = "tractor"
        it.assetId = "tractor"
        it.assetFolder = "tractor"
        it.assetFiles = arrayOf("tractor.skel")
        it.flipMode = 2
        it.setScale(0.17187499f)
        it.contextChangeEvent.once {
            setupTractor(it)
        }
        return it
    }

    /**
     * These getters read through life on each access, so they follow the current villageLandscape
     * and container instead of caching them.
     */
    private val landscapeView: LandscapeView
        get() = sceneContext.landscapeView

    private val sceneContext: VillageLandscape
        get() = life.villageLandscape

    private val rootLayer
        get() = life.container

    /**
     * Forwards task.obj only when the task finished successfully and was not cancelled; otherwise
     * onLoaded is not called. The event argument is not read.
     */
    private fun onWoodLogLoaded(task: SpineLoadTask, onLoaded: (SpineObject?) -> Unit, e: TaskEvent) {
        if (task.isCancelled || !task.isSuccess) return
        onLoaded(task.obj)
    }

    /**
     * Unlike the other load tasks, this one reports through LoadFinishListener, whose callback
     * takes a non-null SpineObject.
     */
    fun createDoorLoadTask(onLoaded: (SpineObject) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(this.sceneContext.renderer, this.sceneContext.spineManager, grandpaZipPath, "grandpa", arrayOf("door.skel"))
        task.onFinishSignal.addListener(LoadFinishListener(task, onLoaded))
        return task
    }

    /**
     * Defers the mood-indicator setup until grandpaActor has loaded.
     */
    fun registerSceneHook() {
        life.grandpaActor.whenLoaded {
            setupMoodIndicator(it)
        }
    }

    /**
     * Same success and cancellation check as the other plain finish handlers; the object goes to
     * onLoaded unchanged.
     */
    private fun onSnowmanLoaded(task: SpineLoadTask, onLoaded: (SpineObject?) -> Unit, e: TaskEvent) {
        if (task.isCancelled || !task.isSuccess) return
        onLoaded(task.obj)
    }

    /**
     * Only builds the task for snowman.skel from the grandpa zip; starting it is up to the caller.
     */
    fun createSnowmanLoadTask(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(this.sceneContext.renderer, this.sceneContext.spineManager, grandpaZipPath, "grandpa", arrayOf("snowman.skel"))
        task.setOnFinishCallbackFun {
            onSnowmanLoaded(task, onLoaded, it)
        }
        return task
    }

    fun createWoodLogLoadTask(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(this.sceneContext.renderer, this.sceneContext.spineManager, grandpaZipPath, "grandpa", arrayOf("wood_log.skel"))
        task.setOnFinishCallbackFun {
            onWoodLogLoaded(task, onLoaded, it)
        }
        return task
    }

    /**
     * On success, requireNotNull throws if the task gave no object. The apple-tree sound events
     * are added to its state data before onLoaded receives it.
     */
    private fun onTreeLoaded(task: SpineLoadTask, onLoaded: (SpineObject?) -> Unit, e: TaskEvent) {
        if (!task.isCancelled && task.isSuccess) {
            val obj = requireNotNull(task.obj)
            val data = obj.stateData
            data.addEvent("kick_apple_tree", 57, "snd")
            data.addEvent("shake_apple_tree", 63, "snd")
            data.addEvent("shake_apple_tree_mega", 70, "snd")
            // shake_apple_tree_mega gets six events from 70 to 117, and mega2 below gets six at
            // the same points less one: 69, 79, 89, 99, 111, 116.
            data.addEvent("shake_apple_tree_mega", 80, "snd")
            data.addEvent("shake_apple_tree_mega", 90, "snd")
            data.addEvent("shake_apple_tree_mega", 100, "snd")
            data.addEvent("shake_apple_tree_mega", 112, "snd")
            data.addEvent("shake_apple_tree_mega", 117, "snd")
            data.addEvent("shake_apple_tree_mega2", 69, "snd")
            data.addEvent("shake_apple_tree_mega2", 79, "snd")
            data.addEvent("shake_apple_tree_mega2", 89, "snd")
            data.addEvent("shake_apple_tree_mega2", 99, "snd")
            data.addEvent("shake_apple_tree_mega2", 111, "snd")
            data.addEvent("shake_apple_tree_mega2", 116, "snd")
            onLoaded(task.obj)
        }
    }

    fun createTreeLoadTask(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(this.sceneContext.renderer, this.sceneContext.spineManager, grandpaZipPath, "grandpa", arrayOf("tree.skel"))
        task.setOnFinishCallbackFun {
            onTreeLoaded(task, onLoaded, it)
        }
        return task
    }

    private fun onTreeAddLoaded(task: SpineLoadTask, onLoaded: (SpineObject?) -> Unit, e: TaskEvent) {
        if (task.isCancelled || !task.isSuccess) return
        onLoaded(task.obj)
    }

    fun createTreeAddLoadTask(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(this.sceneContext.renderer, this.sceneContext.spineManager, grandpaZipPath, "grandpa", arrayOf("tree_add.skel"))
        task.setOnFinishCallbackFun {
            onTreeAddLoaded(task, onLoaded, it)
        }
        return task
    }

    private fun onWellLoaded(task: SpineLoadTask, onLoaded: (SpineObject?) -> Unit, e: TaskEvent) {
        if (task.isCancelled || !task.isSuccess) return
        onLoaded(task.obj)
    }

    fun createWellLoadTask(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(this.sceneContext.renderer, this.sceneContext.spineManager, grandpaZipPath, "grandpa", arrayOf("well.skel"))
        task.setOnFinishCallbackFun {
            onWellLoaded(task, onLoaded, it)
        }
        return task
    }

    /**
     * Helpers for actors built elsewhere; each tints the named shadow attachments with the current
     * winter tint.
     */
    fun setShadowColor(actor: SpineLandscapeActor) {
        actor.spine.setAttachmentColor("shadow", this.life.winterTint)
    }

    fun setCartShadows(actor: SpineLandscapeActor) {
        val spine = actor.spine
        spine.setAttachmentColor("shadow_cart", this.life.winterTint)
        spine.setAttachmentColor("shadow_cart2", this.life.winterTint)
    }

    fun spawnSnowman(objRaw: SpineObject?) {
        val snowmanActor: SpineLandscapeActor
        // A null object ends the method with nothing created or added.
        val obj = objRaw ?: return
        // Node 8's position is shifted by 90 in its first component. For example, a node at (100,
        // 300) gives worldX 190 and, from the second component plus 1, worldZ 301.
        val footSpot = this.life.spineState.getNode(8).getPosition().plus(Vector2(90F, 0F))
        snowmanActor = SpineLandscapeActor(landscapeView, obj).apply {
            name = "snowman_spn"
            animationName = "idle"
            isZOrderUpdateEnabled = true
            setScale(0.78124994f)
            worldX = footSpot.getValues()[0]
            worldY = 0f
            worldZ = footSpot.getValues()[1] + 1f
            updateHitRect()
        }
        rootLayer.addChild(snowmanActor)
        val seasonId = sceneContext.context.model.season.id
        // Visible only when the season id is exactly "winter"; in any other season the snowman
        // stays in the layer but hidden.
        snowmanActor.isVisible = seasonId == "winter"
        // Zero default mix, then GrandpaSnowman's playBlink and playHeadTurn start its animations.
        obj.defaultMix = 0f
        obj.isPlaying = true
        GrandpaSnowman.playBlink(obj)
        GrandpaSnowman.playHeadTurn(obj)
    }

    /**
     * Returns the actor to the caller. The tree sits at node 8 with worldY 20, unlike the 0 used
     * for the other spawned objects.
     */
    fun spawnTree(treeObj: SpineObject): SpineLandscapeActor {
        val initialLoc = this.life.spineState.getNode(8).getPosition()
        val treeActor = SpineLandscapeActor(landscapeView, treeObj).apply {
            name = "tree_spn"
            animationName = "idle"
            isZOrderUpdateEnabled = true
            setScale(0.78124994f)
            worldX = initialLoc.getValues()[0]
            worldY = 20f
            worldZ = initialLoc.getValues()[1] + 1f
            updateHitRect()
        }
        rootLayer.addChild(treeActor)
        val seasonId = this.sceneContext.context.model.season.id
        treeObj.defaultMix = 0.25f
        treeObj.isPlaying = true
        // The skin is chosen by the season id itself, so "winter" selects a skin named winter; the
        // setup pose is then reset to match.
        treeObj.skeleton.setSkin(seasonId)
        treeObj.skeleton.setToSetupPose()
        treeObj.setAttachmentColor("tree_shadow", this.life.winterTint)
        treeObj.state.setAnimation(0, "idle", true)
        // idle loops on track 0 and idle_storm loops on track 1 with alpha 0, so the storm layer
        // runs but adds nothing until its alpha is raised.
        val stormTrack = treeObj.state.setAnimation(1, "idle_storm", true)
        stormTrack.alpha = 0F
        treeObj.setAttachment("swing", "")
        treeObj.setAttachment("swing2", "")
        return treeActor
    }

    fun spawnTreeAdd(spineObject: SpineObject) {
        val initialLoc = this.life.spineState.getNode(8).getPosition()
        val treeActor = SpineLandscapeActor(this.landscapeView, spineObject).apply {
            name = "tree_add_spn"
            animationName = "storm_leaf"
            isZOrderUpdateEnabled = true
            setScale(0.78124994f)
            worldX = initialLoc.getValues()[0]
            worldY = 0F
            worldZ = initialLoc.getValues()[1] + 1F
            updateHitRect()
        }
        rootLayer.addChild(treeActor)
        val seasonId = this.sceneContext.context.model.season.id
        // Shown only for the autumn and winter ids.
        treeActor.isVisible = listOf("autumn", "winter").contains(seasonId)
        spineObject.defaultMix = 0f
        spineObject.isPlaying = true
        // Culling is turned off for this object, along with zero mix and playback on.
        spineObject.isUseCulling = false
    }

    /**
     * The skin, setup pose and looping "animation" are set on the object before the actor wraps
     * it.
     */
    fun spawnStump(stumpObj: SpineObject) {
        val seasonId = sceneContext.context.model.season.id
        stumpObj.skeleton.setSkin(seasonId)
        stumpObj.skeleton.setToSetupPose()
        stumpObj.state.setAnimation(0, "animation", true)
        // The stump sits at node 35, with worldZ two above the node's second component.
        val initialLoc = this.life.spineState.getNode(35).getPosition()
        val treeActor = SpineLandscapeActor(this.landscapeView, stumpObj).apply {
            animationName = "animation"
            name = "stump_spn"
            isZOrderUpdateEnabled = true
            setScale(0.78124994f)
            worldX = initialLoc.getValues()[0]
            worldY = 0F
            worldZ = initialLoc.getValues()[1] + 2F
            updateHitRect()
        }
        rootLayer.addChild(treeActor)
    }

    fun spawnWell(wellObj: SpineObject) {
        val seasonId = sceneContext.context.model.season.id
        val obj = wellObj
        val skeleton = obj.skeleton
        skeleton.setSkin(seasonId)
        skeleton.setToSetupPose()
        obj.setSlotColorTransform("well", floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))
        val g = wellObj
        // The well uses node 33, with the same +2 depth offset as the stump.
        val initialLoc = life.spineState.getNode(33).getPosition()
        val actor = SpineLandscapeActor(landscapeView, g).apply {
            name = "well_spn"
            animationName = "animation"
            isZOrderUpdateEnabled = true
            setScale(0.78124994f)
            worldX = initialLoc.getValues()[0]
            worldY = 0f
            worldZ = initialLoc.getValues()[1] + 2f
            updateHitRect()
        }
        rootLayer.addChild(actor)
    }

    private val grandpaZipPath: String
        get() = sceneContext.assetsPath + "/grandpa.zip"

    /**
     * Adds the skin-cycle tap listener and attaches the grandpa controller script. The colored bar
     * below is built only when DebugFlags.debug is set and hideDebugViews is not.
     */
    private fun setupMoodIndicator(it: SpineLandscapeActor) {
        it.onTap += this.life.skinCycleListener
        it.runScript(VillageActorController(it))
        if (!DebugFlags.debug || DebugFlags.hideDebugViews) return
        val actor = ColorRect()
        actor.width = 100.0F
        actor.height = 5.0F
        actor.x = -50.0F
        // Places the bar 1.3 times the hit rect's height above the origin, so a height of 80 gives
        // y = -104 and a missing hit rect gives 0.
        actor.y = -1.3F * (this.life.grandpaActor.hitRect?.height ?: 0F)
        // Black background bar
        val channel = minOf((255 * 0F).toInt(), 255)
        // The channel works out to 0, so each shifted component is 0 and the color is 0x000000.
        actor.color = channel or ((channel shl 16) or (channel shl 8))
        it.addChild(actor)
        // The white mood_indicator child takes the bar's full 100 by 5 size and sits at its
        // origin, covering it completely at first.
        val child = ColorRect().apply {
            name = "mood_indicator"
            width = actor.width
            height = actor.height
            x = 0F
            y = 0F
            color = 0xffffff
        }

        // The indicator is a child of the bar, not of the grandpa, so it moves with the bar's
        // offset.
        actor.addChild(child)
    }

    private fun addDigEvents(eventData: SpineAnimationData) {
        eventData.addEvent("diging/dig", 20, "snd_spade_tick")
        eventData.addEvent("diging/dig", 50, "snd_ground_drop")
    }

    private fun addDigHoleEvents(eventData: SpineAnimationData) {
        // Each start offset gets a spade tick 20 after it and a ground drop 50 after it. For
        // example, n = 70 adds events at 90 and 120, so the nine offsets yield eighteen events.
        for (n in arrayOf(0, 70, 144, 214, 286, 363, 438, 525, 615)) {
            eventData.addEvent("diging/dig_hole", (n + 20), "snd_spade_tick")
            eventData.addEvent("diging/dig_hole", (n + 50), "snd_ground_drop")
        }
    }

    private fun addHoleShovelEvents(eventData: SpineAnimationData) {
        // Both events are named "snd_ru/hoo" through concatenation, at 30 and 60.
        eventData.addEvent("diging/hole_shovel", 30, "snd_" + "ru/hoo")
        eventData.addEvent("diging/hole_shovel", 60, "snd_" + "ru/hoo")
    }

    private fun setTraceEnabled(actor: SpineLandscapeActor, enabled: Boolean) {
        if ((actor.colorTransform != null) == enabled) return
        if (enabled) {
            // Color worked out: red 0 shifted by 16 is 0, green 255 shifted by 8 is 65280, and
            // blue (255 * 0.2).toInt() is 51, giving 0x00FF33.
            val colorTransform = LineShape().apply {
                // Green trace line (r = 0, g = 1, b = 0.2)
                color = minOf((255 * 0.2f).toInt(), 255) or
                    ((minOf((0f * 255).toInt(), 255) shl 16) or (minOf((255 * 1f).toInt(), 255) shl 8))
                alpha = 1F
                setLineWidth(2F)
                name = actor.name + "_trace"
            }

            rootLayer.addChild(colorTransform)
            actor.colorTransform = colorTransform
        } else {
            // The early return guarantees colorTransform is non-null here, so the line is simply
            // removed from rootLayer.
            rootLayer.removeChild(actor.colorTransform ?: throw IllegalStateException("Required value was null."))
        }
    }

    /**
     * Finish listener for createDoorLoadTask. It ignores cancelled or failed tasks, and
     * checkNotNull throws IllegalStateException if a successful task has a null obj.
     */
    private class LoadFinishListener(val task: SpineLoadTask, val onLoaded: (SpineObject) -> Unit) : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            if (task.isCancelled || !task.isSuccess) return
            onLoaded(checkNotNull(task.obj))
        }
    }

    companion object {

    }

    /**
     * Adds two spade ticks to throw_out_shovel, at 19 and 46.
     */
    private fun addThrowOutShovelEvents(eventData: SpineAnimationData) {
        eventData.addEvent("diging/throw_out_shovel", 19, "snd_spade_tick")
        eventData.addEvent("diging/throw_out_shovel", 46, "snd_spade_tick")
    }

    /** Keeps an actor made for another (a cart) with the village's other such actors. */
    fun add(actor: SpineLandscapeActor) {
        // Registration is delegated to life.actorRegistry; this factory keeps no list of its own.
        life.actorRegistry.register(actor)
    }
}
