/*
 * Runs grandpa's ice-skating routine near the swing node 18. In the "jump" phase onStarted puts
 * him straight into the sport2 skin partway through the lastochka animation and returns. Otherwise
 * it queues the skin reset states and either places him at node 18 or walks him there from the
 * house, then queues the start step. onInit then keeps adding random skating steps until firstRun
 * is set or more than 180 s have elapsed, when it queues the finish step, the walk home and
 * EndAction.
 */
package app.grandpa

import app.grandpa.GameController as VillageActorController
import action.Command
import action.EndAction
import action.MoveCommand
import action.WaitDoorAction
import app.actor.HandHeadActor
import actor2.SpineLandscapeActor
import mood.Mood

class IceSkatingScene(controller: VillageActorController, actor: SpineLandscapeActor, private val mood: Mood, winterMode: Int = 0):
    UmbrellaActor("grandpa_ice_skating", controller, actor, winterMode) {

    private var firstRun = false

    var phase = "jump"
    private val skateAnims = arrayOf(
        "skates/start",
        "skates/finish",
        "skates/skating",
        "skates/skating2",
        "skates/toe_loop",
        "skates/lastochka",
    )
    /**
     * Skate animations get this factor instead of the inherited one, e.g. a baseSpeed of 1.25
     * gives 0.8.
     */
    private val speedScale = 1f / baseSpeed

    init {
        cmdFactory.register(ActionStep::class) { args -> ActionStep(args[0] as Int) }
    }

    override fun getSpeedScale(track: Int, name: String): Float {
        return when (name) {
            in skateAnims -> speedScale
            else -> super.getSpeedScale(track, name)
        }
    }

    /**
     * Culling is switched back on for every command; ActionStep.start and the jump phase switch it
     * off while skating.
     */
    override fun applyCommand(v: Command) {
        spineObject.useCulling = true
        super.applyCommand(v)
    }

    override fun onInit() {
        when {
            firstRun || elapsedTime > 180f -> {
                queueByClass(ActionStep::class, 1)
                queueByClass(MoveCommand::class, 2, MoveCommand.MoveType.MOVE)
                queueByClass(WaitDoorAction::class)
                queueByClass(HandHeadActor.HomeInAction::class)
                queueByClass(EndAction::class)
            }
            else -> {
                // Picks one of the skating moves from index 2 on, so start and finish are never
                // chosen at random.
                val actionIndex = lazyStateMachine.nextInt(2, 6)
                queueByClass(ActionStep::class, actionIndex)
            }
        }
    }

    override fun onStarted() {
        if (phase == "jump") {
            super.onStarted()
            queueByClass(GrandpaSkelState::class)
            resetTracks()

            spineObject.skeleton.setSkin("sport2")
            spineObject.skeleton.setToSetupPose()
            applyColorTransform2(true)

            val swing = navGraph.getNode(18).position
            displayObject.worldX = swing.data[0] + 80f
            displayObject.worldZ = swing.data[1] + 50f

            val trackEntry = playAnimation(0, skateAnims[5], false)
            spineObject.useCulling = false
            direction = 1
            syncDirection(false)
            // Enters lastochka about 7.33 s (220 / 30) into the track instead of from its start.
            checkNotNull(trackEntry).trackTime = 220f / 30f
            return
        }

        queueByClass(GrandpaSkelState::class)
        queueByClass(SkinDefaultState::class)

        // With flag 1 set he appears directly at the swing node and skips the walk from the door.
        if (hasFlag(1)){
            val swing = navGraph.getNode(18).position
            displayObject.worldX = swing.data[0]
            displayObject.worldZ = swing.data[1]
        } else {
            queueByClass(WaitDoorAction::class)
            queueByClass(HandHeadActor.HomeOutAction::class, 0)
            queueByClass(MoveCommand::class, 3, MoveCommand.MoveType.MOVE)
            queueByClass(MoveCommand::class, 18, MoveCommand.MoveType.MOVE)
        }
        queueByClass(ActionStep::class, 0)
        super.onStarted()
    }

    /**
     * index selects the entry of skateAnims to play; every step faces direction 1 and advances
     * only track 0.
     */
    inner class ActionStep(private val index: Int): Command() {

        override val description: String
            get() = name

        private val name = "action($index)"

        override fun start() {
            playAnimation(0, skateAnims[index], false)
            spineObject.useCulling = false
            direction = 1
            syncDirection(false)
        }

        override fun update3(dt: Float) {
            updateTrack(0, dt)
        }
    }

    companion object
}
