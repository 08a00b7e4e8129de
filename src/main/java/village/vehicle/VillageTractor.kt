/*
 * Drives one tractor across the village road as a walking Spine script, optionally pulling a
 * cistern or a cart. start picks a random variant and, for the cistern, a skin. It places the
 * tractor off the left or right edge by startType, queues an offset and a route to a node, starts
 * an engine loop and posts a blocking "beware_road" event. onBeforeStart loads the trailer asset
 * for variants 1 and 2. update keeps the trailer behind the tractor and sets the light colours
 * from daylight. doDispose releases the trailer, the sound and the event.
 */
package village.vehicle

import action.Command
import action.EndAction
import action.MoveCommand
import action.RouteToNodeOffsetAction
import action.SetOffsetCommand
import actor2.SpineLandscapeActor
import color.ColorUtil
import event.EventDispatcher
import geometry.AlignMath
import app.math.Vector2
import audio.SoundLoop
import app.actor.RegionTracker
import app.actor.SpineWalkActor

class VillageTractor(actor: SpineLandscapeActor, private val startType: Int, layer: Int) :
    SpineWalkActor("tractor", actor, layer) {
    private var variant = 0
    private var cart: SpineLandscapeActor? = null
    private lateinit var engineSound: SoundLoop
    /**
     * Used as animation names: index 1 is played on track 1 after each command, and indices 0 and
     * 2 are the summer and winter move animations.
     */
    private val skins = arrayOf("default", "lights", "dirt_winter")
    private val lightSlots = arrayOf("Light_R", "light_line2", "Light_L", "light_line")
    /**
     * Route target nodes: the first is used for startType 0, the last for startType 1.
     */
    private val lightIndices = arrayOf(24, 22)
    /**
     * Set only for variant 1 and applied to the cistern skeleton.
     */
    private var skin = ""

    init {
        turnLimit = 1.0f
        walkSpeedBase = 600.0f
        stepLength = 1.0f
        blendIn = 1.0f
        blendOut = 1.0f
        turnTime = 4.0f
        navGraph = stage2.roadMap.findPath(actorId)
    }

    override fun onBeforeStart() {
        super.onBeforeStart()
        // variant is assigned only in start, so before that it is 0 and no trailer is loaded.
        // Variant 1 loads a cistern, variant 2 loads a cart.
        when (variant) {
            1 -> {
                val cartActor = SpineLandscapeActor(landscapeView)
                cartActor.assetId = "tractor"
                cartActor.assetFolder = "tractor"
                cartActor.assetFiles = arrayOf("cistern.skel")
                cartActor.animationName = "move"
                cartActor.scale = actor.getScale()
                // The setup runs after loading completes; the callback's own argument is ignored.
                cartActor.loadAndRun { setupCisternCart(this, cartActor, it) }
            }

            2 -> {
                val cartActor = SpineLandscapeActor(landscapeView)
                cartActor.assetId = "tractor"
                cartActor.assetFolder = "tractor"
                cartActor.assetFiles = arrayOf("cart.skel")
                cartActor.animationName = "move"
                cartActor.scale = actor.getScale()
                cartActor.loadAndRun { setupCart(this, cartActor, it) }
            }

            else -> return
        }
    }

    private fun setupCisternCart(tractor: VillageTractor, loaded: SpineLandscapeActor, unused: SpineLandscapeActor) {
        tractor.stage2.actorFactory.add(loaded)
        // Only the cistern takes the skin chosen in start; the plain cart keeps its default skin.
        loaded.spine.skeleton.setSkin(tractor.skin)
        loaded.spine.setAnimation(0, "move", true, false)
        tractor.container.addChild(loaded)
        tractor.cart = loaded
    }

    private fun setupCart(tractor: VillageTractor, loaded: SpineLandscapeActor, unused: SpineLandscapeActor) {
        tractor.stage2.actorFactory.add(loaded)
        loaded.spine.setAnimation(0, "move", true, false)
        tractor.container.addChild(loaded)
        tractor.cart = loaded
    }

    override fun applyCommand(v: Command) {
        super.applyCommand(v)
        // Re-applies the "lights" animation on track 1 after every command.
        setTrackAnimation(1, skins[1])
    }

    override fun doDispose() {
        super.doDispose()
        cart?.dispose()
        engineSound.dispose()
        eventQueue.remove("beware_road")
    }

    override fun getDefaultMoveAnim(): String {
        // In winter the dirty move animation is used.
        return if (landscape.context.model.season.id == "winter") {
            skins[2]
        } else {
            skins[0]
        }
    }

    override fun start() {
        actor.setVisible(true)
        // nextInt(3) yields 0, 1 or 2: no trailer, cistern or cart.
        variant = lazyStateMachine.nextInt(3)
        if (variant == 1) {
            val region = villageLandscape.regionTracker.region
            // From the left start outside the WEST region, the skin is any of three cistern skins;
            // otherwise it is always Cistern_3.
            skin = if (startType != 1 && region != RegionTracker.Region.WEST) {
                listOf("Cistern_1", "Cistern_2", "Cistern_3")
            } else {
                listOf("Cistern_3")
            }.random()
        }

        when (startType) {
            0 -> {
                val target = Vector2(0.0f, 0.0f)
                // Each pass first snaps world Z to the nav graph projection of the current
                // position, then pins screen X to global x 0 in container space.
                for (i in 0 until 5) {
                    val worldPoint = Vector2(actor.getWorldX(), actor.getWorldZ())
                    val projected = navGraph.project(worldPoint)
                    actor.setWorldZ(projected.toArray()[1])
                    actor.setScreenX(container.globalToLocal(target).toArray()[0])
                }
                // With flag 1 the tractor moves 110 further left, or 510 in the dark; without it,
                // 1000. For example, x 300 becomes 190, 190 - 400 = -210, or -700.
                if (hasFlag(1)) {
                    actor.setWorldX(actor.getWorldX() - 110.0f)
                    if (landscape.context.daylight.isDark()) {
                        actor.setWorldX(actor.getWorldX() - 400.0f)
                    }
                } else {
                    actor.setWorldX(actor.getWorldX() - 1000.0f)
                }
                setDirection(2)
                queueByClass(SetOffsetCommand::class, 200, 0)
                queueByClass(RouteToNodeOffsetAction::class, lightIndices.first(), true)
            }

            1 -> {
                // Same placement as the left start, but pinned to the right edge at the view
                // width, with the shifts mirrored to the right.
                val target = Vector2(landscapeView.width, 0.0f)
                for (i in 0 until 5) {
                    val worldPoint = Vector2(actor.getWorldX(), actor.getWorldZ())
                    val projected = navGraph.project(worldPoint)
                    actor.setWorldZ(projected.toArray()[1])
                    actor.setScreenX(container.globalToLocal(target).toArray()[0])
                }
                if (hasFlag(1)) {
                    actor.setWorldX(actor.getWorldX() + 110.0f)
                    if (landscape.context.daylight.isDark()) {
                        actor.setWorldX(actor.getWorldX() + 400.0f)
                    }
                } else {
                    actor.setWorldX(actor.getWorldX() + 1000.0f)
                }
                setDirection(1)
                queueByClass(SetOffsetCommand::class, -200, 0)
                queueByClass(RouteToNodeOffsetAction::class, lightIndices.last(), true)
            }

            else -> throw IllegalArgumentException("Unknown start type: $startType")
        }
        // The impulse is walkSpeedBase (600) scaled by AlignMath.directionOf(direction2), spread
        // over turnTime (4).
        applyImpulse(Vector2(walkSpeedBase * AlignMath.directionOf(direction2), 0.0f), turnTime)
        engineSound = loadAndPlaySound("village_tractor_loop.ogg", true)
        // The loop starts at zero volume; panSound in update works on it every frame.
        engineSound.setVolume(0.0f)
        // The lights start off, with a transform of 0.
        for (color1 in lightSlots) {
            spineObject.setSlotColorTransform(color1, ColorUtil.colorTransform(0.0f), true)
        }
        // A blocking event that stays queued until doDispose removes it.
        eventQueue.add(EventDispatcher.Event("beware_road", this, isBlocking = true))
        super.start()
        startMoving()
    }

    override fun onInit() {
        // Queues EndAction on init.
        queueByClass(EndAction::class)
    }

    override fun update(delta: Long) {
        super.update(delta)
        // The light colour is updated only while a MoveCommand is current; otherwise the last
        // value stays.
        val isMoving = currentCmd is MoveCommand
        if (isMoving) {
            // The lights glow at 0.75 in the dark and are off (0) in daylight.
            val lightTransform = if (landscape.context.daylight.isDark()) {
                ColorUtil.colorTransform(0.75f)
            } else {
                ColorUtil.colorTransform(0.0f)
            }
            for (s in lightSlots) {
                spineObject.setSlotColorTransform(s, lightTransform, true)
            }
        }
        cart?.let { cartActor ->
            val sign = AlignMath.directionOf(actor.getDirection())
            cartActor.setDirection(actor.getDirection())
            cartActor.setWorldX(actor.getWorldX() - sign * 130.0f)
            cartActor.setWorldY(actor.getWorldY())
            cartActor.setWorldZ(actor.getWorldZ() + 1.0f)
        }
        panSound(engineSound)
    }
}
