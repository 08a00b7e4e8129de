/*
 * Drives a grandma actor who goes out to a bench, plays bench animations there and later walks
 * home. addRules either places her at the bench or queues the walk out, then queues the bench
 * start animation, subscribes to seven event names and posts a sticky "grandma_bench" event. Each
 * time onInit runs, it queues either the trip home (after rain or once elapsed time passes 180)
 * or, for variant 0, the idle animation. Events pass through onEvent into handleEvent, which turns
 * her head, cancels pending idles on rain, and answers or starts interaction pairs with the
 * rabbit. BenchAction plays one entry of the animations array by index and, on idle, asks for an
 * interaction.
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
import app.actor.ActorRole
import app.actor.HandHeadActor
import app.actor.SpineWalkActor
import app.dog.InteractionActor
import app.grandpa.GameController as VillageActorController
import app.grandpa.GrandpaArtist
import app.village3.FirstThinkingPair
import app.village3.ScriptPair
import app.village3.SecondThinkingPair
import event.EventDispatcher
import geometry.DebugFlags
import app.math.Vector2
import rs.core.log
import rs.lib.mp.gl.actor.Actor

class GrandmaBenchBehavior(controller: MilkBowlController, actor: SpineLandscapeActor, private val variant: Int, landId: Int = 0):
        GrandmaCowBase("grandma_bench", controller, actor, landId), EventDispatcher.EventListener<Any?> {
    /**
     * Set only by the "rain" event; once true, every later onInit queues the trip home whatever
     * the elapsed time.
     */
    private var rainy = false
    /**
     * Counts rabbit responses that started a thinking pair; BenchAction stops dispatching
     * interaction requests once this reaches 2.
     */
    private var interactionCount = 0
    /**
     * Order matters because commands refer to entries by position: 0 is start, 1 end, 2 idle, and
     * BenchAction's argument indexes straight into this array.
     */
    private val animations = arrayOf(
        "bench/start",
        "bench/end",
        "bench/idle",
        "bench/wake_up_grandpa",
        "bench/wake_up_grandpa2",
        "bench/wake_up_grandpa3",
        "bench/wake_up_grandpa4",
        "monalisa/start",
        "monalisa/idle",
        "monalisa/reaction",
        "bench/sleep_start",
        "bench/sleep_idle",
        "bench/sleep_finish",
        "bench/pet_dog",
    )

    init {
        setGravityEnabled(false)

        attachedItems.add(stage.rabbit)

        // addCommand(BenchAction::class, n) reaches this factory, which reads the first argument
        // as an Int, so n selects animations[n].
        cmdFactory.register(BenchAction::class) { BenchAction(it[0] as Int) }
    }

    override fun addRules() {
        addCommand(SkinDefaultAction::class)
        // The x offset comes from the bench controller for this actor and the second component is
        // fixed at 65, so each actor can get its own spot beside node 34.
        val playerOffset = Vector2(stage.benchController.getActorOffset(actor), 65f)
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
        }
        // play the bench start animation
        addCommand(BenchAction::class, 0)
        // The base rules are added only after the walk-out and start-animation commands are
        // queued.
        super.addRules()

        val eventQueue = this.eventQueue
        eventQueue.addListener("rain", this)
        eventQueue.addListener("appear", this)
        eventQueue.addListener("disappear", this)
        eventQueue.addListener("dog_bark", this)
        eventQueue.addListener("beware_road", this)
        eventQueue.addListener("interaction_request", this)
        eventQueue.addListener("interaction_response", this)

        addApproach(SpineWalkActor.ApproachData("grandpa", 100f))
        // The event is sticky; onDispose removes it under the same name.
        this.eventQueue.dispatch(EventDispatcher.Event("grandma_bench", this, sticky = true))
    }

    override fun onInit() {
        // Any running thinking pair stored as steering is finished and cleared before new commands
        // are queued.
        steering?.finish()
        steering = null

        // Example: with rainy false and elapsed time 200, this queues the end animation, the route
        // to node 2, the door wait, going inside and the end; at 100 with variant 0 it queues only
        // idle, and other variants queue nothing.
        if (this.rainy || getElapsedTime() > 180) {
            addCommand(BenchAction::class, 1)
            addCommand(RouteToNodeAction::class, 2)
            addCommand(WaitDoorAction::class)
            addCommand(HandHeadActor.HomeInAction::class)
            addCommand(EndAction::class)
        } else if (variant == 0) {
            addCommand(BenchAction::class, 2)
        }
    }

    override fun getSpeedScale(trackIndex: Int, name: String): Float {
        return if (animations.contains(name)) {
            // Every listed bench animation is scaled by the inverse of baseSpeed, so a baseSpeed
            // of 2 plays them at 0.5.
            1 / baseSpeed
        } else {
            super.getSpeedScale(trackIndex, name)
        }
    }

    override fun resolveRotationAnim(walkAnim: String, z: Boolean): String? {
        if (walkAnim == animations[0] || walkAnim == animations[1]) {
            // Start and end animations get the "rotation/0" turn only when z is true; otherwise
            // null is returned.
            return if (z) "rotation/0" else null
        }
        return super.resolveRotationAnim(walkAnim, z)
    }

    override fun onApproachReached(data: SpineWalkActor.ApproachData) {
        // An approach that reached no cached actor is treated as an error and throws.
        val actor = data.cachedActorOrNull ?: throw IllegalStateException("Required value was null.")
        if (actor.name == "grandpa") {
            checkGrandpaTarget(actor)
        }
    }

    override fun getBlendDuration(cur: String, next: String): Float {
        if (cur == animations[1]) {
            return .25f
        }
        return super.getBlendDuration(cur, next)
    }

    private fun checkGrandpaTarget(actor: Actor) {
        // She looks at the actor, with 8000 passed as the third argument, only while track 0 plays
        // the start or idle animation.
        if (listOf(animations[0], animations[2]).contains(getTrackAnimations()[0])) {
            lookAt(HandHeadActor.HeadVariation.TARGET, actor, 8000)
        }
    }

    override fun onDispose() {
        super.onDispose()
        eventQueue.removeListener(this)
        eventQueue.removeSticky("grandma_bench")
    }

    override fun onEvent(e: Any?) {
        // The listener receives Any?, so a payload that is not an Event fails this cast.
        handleEvent(e as EventDispatcher.Event)
    }

    fun handleEvent(e: EventDispatcher.Event) {
        if (DebugFlags.enabled && logging) {
            log("===" + actor.name + ".onEvent(" + e.name + ")")
        }
        when (e.name) {
            "rain" -> {
                rainy = true
                // Only queued idle BenchActions are removed, so the start animation still plays
                // and onInit can then take the rainy path home.
                removeCmdMatching {isActionTwo(it) }
                addCommand(SetModeRunAction::class)
            }
            "appear" -> {
                val event = e.target ?: throw IllegalStateException("Required value was null.")
                if (event.actor.name == "tractor") {
                    lookAt(HandHeadActor.HeadVariation.TARGET, event.actor)
                }
            }
            "disappear" -> {
                val event = e.target ?: throw IllegalStateException("Required value was null.")
                // The head goes back to random only if the tractor that left is the current look
                // target, so another target is kept.
                if (event.actor.name == "tractor" && targetActor == event.actor) {
                    lookAt(HandHeadActor.HeadVariation.RANDOM)
                }
            }
            "beware_road", "dog_bark" -> {
                val actor = e.target?.actor ?: throw IllegalStateException("Required value was null.")
                checkGrandpaTarget(actor)
            }
            "interaction_request" -> {
                val event = e.target ?: throw IllegalStateException("Required value was null.")
                val controller = event.actor.script ?: throw IllegalStateException("Required value was null.")
                // A rabbit whose controller is running a GrandpaArtist script gets an immediate
                // response with index 1, and the remaining checks are skipped.
                if (event.actor == stage.rabbit && controller is VillageActorController && controller.getActiveScript() is GrandpaArtist) {
                    this.eventQueue.dispatch(EventDispatcher.Event("interaction_response", this, 1))
                    return
                }
                // Otherwise a response with the same index 1 is sent only when the target is an
                // InteractionActor whose human role is GRANDMA.
                if (event is InteractionActor && event.getHuman() == ActorRole.GRANDMA) {
                    this.eventQueue.dispatch(EventDispatcher.Event("interaction_response", this, 1))
                }
            }
            "interaction_response" -> {
                val event = e.target as SpineWalkActor? ?: throw IllegalStateException("Required value was null.")
                // Only responses from the rabbit carrying index 1 count; each one raises
                // interactionCount and replaces steering with a new pair.
                if (event.actor == stage.rabbit && e.index == 1) {
                    interactionCount++
                    val script = if (lazyScriptHash.nextInt(2) == 0) {
                        FirstThinkingPair(event, this, ScriptPair.StartMode.BOTH)
                    } else {
                        SecondThinkingPair(event, this, ScriptPair.StartMode.BOTH)
                    }

                    steering = script
                }
                return
            }
        }
    }

    inner class BenchAction(val index: Int): Command() {
        private val actionName = "action"

        override val description: String get() {
            return actionName
        }

        override fun start() {
            val index = index
            val f = this@GrandmaBenchBehavior
            f.playAnimation(0, getAnimations(f)[index], false)

            // Only the idle animation (index 2) requests interactions, and only while fewer than
            // two have started; the flags value is sent as the event index.
            if (index == 2 && getInteractionCount(this@GrandmaBenchBehavior) < 2) {
                f.eventQueue.dispatch(EventDispatcher.Event("interaction_request", f, getActionIndex(f)))
            }
        }

        override fun update3(dt: Float) {
            // The speed is updated before track 0 advances by dt, so the frame uses the current
            // speed.
            setSpeed(this@GrandmaBenchBehavior, dt)
            this@GrandmaBenchBehavior.advanceAnimation(0, dt)
        }
    }

    companion object {
        private fun getAnimations(f: GrandmaBenchBehavior): Array<String> {
            return f.animations
        }

        private fun getActionIndex(f: GrandmaBenchBehavior): Int {
            return f.getFlags()
        }

        private fun getInteractionCount(f: GrandmaBenchBehavior): Int {
            return f.interactionCount
        }

        private fun setSpeed(f: GrandmaBenchBehavior, f2: Float) {
            f.updateSpeed(f2)
        }

        /**
         * Matches idle BenchActions only; start and end commands survive the rain purge.
         */
        private fun isActionTwo(it: Command): Boolean = it is BenchAction && it.index == 2
    }
}
