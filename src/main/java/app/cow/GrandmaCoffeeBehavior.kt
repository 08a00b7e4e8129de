/*
 * Drives a grandma actor who goes out to the bench holding a coffee cup, plays coffee animations
 * and later walks home. onBeforeStart loads the cup skeleton; addRules then posts a sticky
 * "grandma_bench" event, places her or queues the walk out with the start animation, attaches the
 * cup and listens for rain and disappear. Each onInit queues the trip home after rain or once
 * elapsed time passes 180, otherwise the idle animation. The cup's attachment goes through
 * updateCup, which CoffeeAction calls according to the animation index it plays.
 */
package app.cow

import action.Command
import action.EndAction
import action.MoveCommand
import action.RouteToNodeAction
import action.SetModeRunAction
import action.SetOffsetCommand
import action.WaitDoorAction
import actor2.SpineLandscapeActor
import app.actor.HandHeadActor
import event.EventDispatcher
import app.math.Vector2

class GrandmaCoffeeBehavior(controller: MilkBowlController, actor: SpineLandscapeActor, landId: Int = 0):
        GrandmaCowBase("grandma_coffee", controller, actor, landId), EventDispatcher.EventListener<Any?> {
    private var rainy = false
    /**
     * Assigned in onBeforeStart; onDispose reads it, so disposing before that step throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cupActor: SpineLandscapeActor
    /**
     * Mirrors whether the cup is attached, letting updateCup skip calls that would not change
     * anything.
     */
    private var cupVisible = false
    private val animations = arrayOf(
        "coffee/start",
        "coffee/end",
        "coffee/idle",
    )

    init {
        // Walk speed is set to .65 before any movement command is queued.
        setWalkSpeed(.65f)
        setGravityEnabled(false)

        attachedItems.add(stage.rabbit)

        // addCommand(CoffeeAction::class, n) is built here from the first argument as an Int, so n
        // selects animations[n].
        cmdFactory.register(CoffeeAction::class) { CoffeeAction(it[0] as Int) }
    }

    override fun getSpeedScale(trackIndex: Int, name: String): Float {
        return if (animations.contains(name)) {
            1 / baseSpeed
        } else {
            super.getSpeedScale(trackIndex, name)
        }
    }

    override fun onBeforeStart() {
        super.onBeforeStart()
        // The cup plays its "animation" track in a loop.
        cupActor = loadSkeleton("cup", "animation", 1f) {
            it.spine.setAnimation(0, "animation", true)
        }
    }

    override fun resolveRotationAnim(walkAnim: String, z: Boolean): String? {
        return if (walkAnim == animations[1]) {
            if (z) "rotation/0" else null
        } else {
            super.resolveRotationAnim(walkAnim, z)
        }
    }

    override fun getBlendDuration(cur: String, next: String): Float {
        return when (cur) {
            // Leaving the end animation blends over 0.25, leaving the start cuts with no blend,
            // and all other cases defer to the base class.
            animations[1] -> .25f
            animations[0] -> 0f
            else -> super.getBlendDuration(cur, next)
        }
    }

    override fun onDispose() {
        super.onDispose()
        cupActor.dispose()
        detachItem("cup")
        eventQueue.removeListener(this)
        // Removes the sticky event that addRules dispatched under the same name.
        eventQueue.removeSticky("grandma_bench")
    }

    override fun addRules() {
        addCommand(SkinDefaultAction::class)
        this.eventQueue.dispatch(EventDispatcher.Event("grandma_bench", this, sticky = true))
        val playerOffset = Vector2(stage.benchController.getActorOffset(actor), 65f)
        // With flag 1 she is placed at the offset from node 34 and no start animation is queued;
        // only the walking branch queues CoffeeAction 0.
        if (hasFlag(1)) {
            // place directly at the offset from node 34
            val location = navGraph.getNode(34).getPosition().add(playerOffset)
            actor.setWorldPositionXZ(location)
        } else {
            // go out to the bench
            addCommand(WaitDoorAction::class)
            addCommand(HandHeadActor.HomeOutAction::class, 1)
            // move from the node to the player offset
            addCommand(SetOffsetCommand::class, playerOffset)
            addCommand(MoveCommand::class, 34, MoveCommand.MoveType.MOVE_OFFSET)
            // start the coffee drinking action
            addCommand(CoffeeAction::class, 0)
        }
        // The cup is attached on both branches, before the base rules are added.
        updateCup(true)
        super.addRules()

        val eventQueue = this.eventQueue
        eventQueue.addListener("rain", this)
        eventQueue.addListener("disappear", this)
    }

    override fun onInit() {
        // Example: elapsed time 200 queues end, the route to node 2, door wait, going inside and
        // the end; elapsed 100 without rain queues idle again.
        if (rainy || getElapsedTime() > 180) {
            addCommand(CoffeeAction::class, 1)
            addCommand(RouteToNodeAction::class, 2)
            addCommand(WaitDoorAction::class)
            addCommand(HandHeadActor.HomeInAction::class)
            addCommand(EndAction::class)
        } else {
            addCommand(CoffeeAction::class, 2)
        }
    }

    private fun updateCup(z: Boolean) {
        // Calling with the current state returns at once, so repeated attach or detach requests
        // have no effect.
        if (z == cupVisible) return
        this.cupVisible = z
        if (z) {
            // Attaches the "cup" item to hand 0 at offset (10, 0), with scale 1 and no rotation.
            attachItemToHand2(0, 0, "cup", null, 1f, 1f,
                Vector2(10f, 0f), Vector2(0f), 0.0f, 0.0f)
        } else {
            detachItem("cup")
        }
    }

    override fun onEvent(e: Any?) {
        handleEvent(e as EventDispatcher.Event)
    }

    fun handleEvent(e: EventDispatcher.Event) {
        when (e.name) {
            "rain" -> {
                rainy = true
                // Every queued CoffeeAction is removed, whatever its index, and run mode is
                // queued.
                removeCmdMatching { isCoffeeAction(it) }
                addCommand(SetModeRunAction::class)
            }
            "disappear" -> {
                val event = e.target ?: throw IllegalStateException("Required value was null.")
                if (event.actor.name == "tractor" && targetActor == event.actor) {
                    lookAt(HandHeadActor.HeadVariation.RANDOM)
                }
            }
        }
    }

    inner class CoffeeAction(private val index: Int): Command() {
        private val actionName = "action"

        override val description: String get() {
            return actionName
        }

        override fun start() {
            // Idle (2) detaches the cup, end (1) attaches it, and start (0) leaves it as it is,
            // all before the animation begins.
            if (index == 2) {
                setCupVisible(this@GrandmaCoffeeBehavior, false)
            } else if (index == 1) {
                setCupVisible(this@GrandmaCoffeeBehavior, true)
            }
            val f = this@GrandmaCoffeeBehavior
            f.playAnimation(0, getAnimations(f)[index], false)
        }

        override fun update3(dt: Float) {
            setSpeed(this@GrandmaCoffeeBehavior, dt)
            this@GrandmaCoffeeBehavior.advanceAnimation(0, dt)
        }
    }

    companion object {
        private fun getAnimations(j: GrandmaCoffeeBehavior): Array<String> {
            return j.animations
        }

        private fun setSpeed(j: GrandmaCoffeeBehavior, f2: Float) {
            j.updateSpeed(f2)
        }

        private fun setCupVisible(j: GrandmaCoffeeBehavior, z: Boolean) {
            j.updateCup(z)
        }

        private fun isCoffeeAction(it: Command): Boolean = it is CoffeeAction
    }
}
