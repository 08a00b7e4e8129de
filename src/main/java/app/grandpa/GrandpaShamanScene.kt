/*
 * Scripts a grandpa shaman dance on UmbrellaActor's command queue, at a spot derived from one of
 * two randomly chosen node pairs. onStarted picks the pair, walks out or spawns there, then queues
 * start, idle and dance animations with the drum prop attached; onInit queues the finish and the
 * walk home. A "rain" event while a shaman animation is on track 0 cuts the dance short with a joy
 * jump, sends the actor home and updates the mood.
 */
package app.grandpa

import app.grandpa.GameController as VillageActorController
import action.EndAction
import action.MoveCommand
import action.PlayAnimationCommand
import action.RouteToNodeAction
import action.SetOffsetCommand
import action.WaitDoorAction
import event.EventDispatcher
import mood.Mood
import app.math.Vector2
import actor2.SpineLandscapeActor
import app.actor.HandHeadActor

class GrandpaShamanScene : UmbrellaActor, EventDispatcher.EventListener<Any?> {
    private val animations = arrayOf(
        "schaman/start",
        "schaman/finish",
        "schaman/idle",
        "schaman/dance",
        "joy/joy_jump"
    )
    /**
     * Returned by getSpeedScale for the listed animations only; others keep the base class scale.
     */
    private val speedScale = 1 / baseSpeed
    private val mood: Mood

    constructor(controller: VillageActorController, actor: SpineLandscapeActor, mood: Mood, flags: Int = 0): super("grandpa_shaman", controller, actor, flags) {
        this.mood = mood
    }

    override fun getSpeedScale(trackIndex: Int, name: String): Float {
        return if (name in animations) speedScale else super.getSpeedScale(trackIndex, name)
    }

    override fun onBeforeStart() {
        super.onBeforeStart()

        // Added to stage2's view only if that stage was not disposed while loading; attachItem
        // refers to it as "buben".
        val buben = SpineLandscapeActor(landscape.view)
        buben.isVisible = false
        buben.name = "buben"
        buben.assetId = "grandpa"
        buben.assetFolder = "grandpa"
        buben.assetFiles = arrayOf("buben.skel")
        buben.animationName = "animation"
        buben.scale = 1f

        buben.loadAndRun { _ ->
            val stage = stage2
            if (!stage.isDisposed) {
                stage.view.addChild(buben)
            }
        }
    }

    override fun onStarted() {
        // Each entry pairs a node key with the node value that the actor moves to.
        val branches = mapOf(2 to 0, 3 to 1)
        val branch = branches.entries.random()

        // If nextFloat returns values in [0, 1), the factor lies in [0.4, 0.6); offset is the sum
        // of the two node positions times that factor.
        val distance = 0.4f + 0.2f * lazyStateMachine.nextFloat()
        val offset = (navGraph.node(branch.value).position + navGraph.node(branch.key).position) * distance

        queueByClass(GrandpaSkelState::class)
        queueByClass(SkinDefaultState::class)

        // With flag 1 the actor is placed at the value node plus offset; otherwise it leaves the
        // house and walks there, passing node 3 first when the value is 1.
        if (hasFlag(1)) {
            val position = navGraph.node(branch.value).position + offset
            transform.worldX = position.toArray()[0]
            transform.worldZ = position.toArray()[1]
        }
        else {
            queueByClass(WaitDoorAction::class)
            queueByClass(HandHeadActor.HomeOutAction::class, 0)
            // Stretches only when the mood is active and the hands are empty.
            if (mood.isActive && !hasHandItems()) {
                queueByClass(StretchState::class)
            }

            if (branch.value == 1) {
                queueByClass(MoveCommand::class, 3, MoveCommand.MoveType.MOVE)
            }
            queueByClass(SetOffsetCommand::class, offset)
            queueByClass(MoveCommand::class, branch.value, MoveCommand.MoveType.MOVE_OFFSET)
        }

        // Start, idle, dance, then a coin flip adds a second idle.
        queueByClass(PlayAnimationCommand::class, animations[0])
        queueByClass(PlayAnimationCommand::class, animations[2])
        queueByClass(PlayAnimationCommand::class, animations[3])
        if (lazyStateMachine.nextBoolean()) {
            queueByClass(PlayAnimationCommand::class, animations[2])
        }

        // Facing stays fixed during the dance; the drum is held with offset (0, -25).
        directionLocked = true
        attachItem(1, 0, "buben", null, 0f, 1f, Vector2(0f, -25f))

        super.onStarted()

        eventQueue.listen("rain", this)
    }

    /**
     * Normal ending: finish, route to node 2, go through the door and end.
     */
    override fun onInit() {
        queueByClass(PlayAnimationCommand::class, animations[1])
        queueByClass(RouteToNodeAction::class, 2)
        queueByClass(WaitDoorAction::class)
        queueByClass(HandHeadActor.HomeInAction::class)
        queueByClass(EndAction::class)
    }

    fun onRain(event: EventDispatcher.Event) {
        if (event.name == "rain") {
            // Only reacts while a shaman animation is on track 0, so rain before the dance starts
            // or after it ends changes nothing.
            if (trackAnims[0] in animations) {
                clearTracks()

                queueByClass(PlayAnimationCommand::class, animations[1])
                queueByClass(PlayAnimationCommand::class, animations[4])
                queueByClass(RouteToNodeAction::class, 2)
                queueByClass(WaitDoorAction::class)
                queueByClass(HandHeadActor.HomeInAction::class)
                queueByClass(EndAction::class)

                // The mood is updated with 0.5 only when the dance was interrupted.
                mood.update3(0.5f)
            }
        }
    }

    override fun resolveRotationAnim(walkAnim: String, animReady: Boolean): String? {
        // Shaman animations turn with "rotation/0" once the animation is ready and with no
        // rotation animation before that.
        return if (walkAnim in animations) { if (animReady) "rotation/0" else null } else super.resolveRotationAnim(walkAnim, animReady)
    }

    override fun onEvent(e: Any?) {
        // Casts the event to EventDispatcher.Event and hands it to onRain, which filters by name.
        onRain(e as EventDispatcher.Event)
    }

    override fun onActivate() {
        super.onActivate()
        eventQueue.subscribe(this)
    }

}
