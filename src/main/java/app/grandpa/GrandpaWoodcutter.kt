/*
 * Has grandpa chop wood at node 35 and carry the firewood home. A hidden firewood actor is made
 * and added to the stage ahead of time. onStart builds the whole queue up front: walk out, a
 * mood-driven number of chop rounds with random misses and pauses, collecting the wood and the
 * route home. A rain event strips the queued animations and chops, so he goes straight to
 * collecting and returns.
 */
package app.grandpa

import app.grandpa.GameController as VillageActorController
import action.Command
import action.EndAction
import action.MoveCommand
import action.PlayAnimationCommand
import action.WaitDoorAction
import app.actor.HandHeadActor
import actor2.SpineLandscapeActor
import event.EventDispatcher
import geometry.Platform
import mood.Mood
import app.math.Vector2
import kotlin.math.sqrt
import kotlin.random.Random

class GrandpaWoodcutter(controller: VillageActorController, actor: SpineLandscapeActor, mood: Mood, speed: Int = 0) : UmbrellaActor("grandpa_woodcutter", controller, actor, speed), EventDispatcher.EventListener<EventDispatcher.Event> {
    companion object {
        private val animNames = arrayOf("woodcutter/choop_wood_start", "woodcutter/choop_wood_finish", "woodcutter/choop_sweat")
    }

    private val mood: Mood
    private var chopTimeScale : Float

    init {
        this.mood = mood
        this.chopTimeScale = 1 / baseSpeed
        // Factory builders let queueByClass create these commands; ChopAction takes the animation
        // name and sound name as its first two string arguments.
        cmdFactory.register(CollectAction::class) { args -> CollectAction() }
        cmdFactory.register(ChopAction::class) { args -> ChopAction(args[0] as String, args[1] as String) }
    }

    override fun getSpeedScale(id: Int, name: String):Float {
        // The chop animations run at 1/baseSpeed instead of the inherited scale.
        return when(name) {
            "woodcutter/choop_wood_collect", "woodcutter/choop_wood", "woodcutter/choop_wood_fail", "woodcutter/choop_wood_fail_2" -> chopTimeScale
            else -> super.getSpeedScale(id, name)
        }
    }

    override fun onBeforeStart() {
        super.onBeforeStart()
        val actor = SpineLandscapeActor(landscape.view)
        actor.isVisible = false
        actor.name = "firewood"
        actor.assetId = "grandpa"
        actor.assetFolder = "grandpa"
        actor.assetFiles = arrayOf("firewood.skel")
        actor.animationName = "animation"
        actor.scale = 1f
        // The actor joins the stage container only once loaded, and only if the stage has not been
        // disposed by then.
        actor.loadAndRun {
            val stage = stage
            if (!stage.isDisposed) {
                stage.container.addChild(actor)
            }
        }
    }

    override fun resolveRotationAnim(walkAnim: String, isStatic: Boolean):String? {
        return when(walkAnim) {
            "woodcutter/choop_wood_finish", "woodcutter/choop_wood_collect" -> "rotation/0"
            else -> super.resolveRotationAnim(walkAnim, isStatic)
        }
    }

    override fun onStart() {
        val day = navGraph.getNode(2).position
        actor.worldX = day.data[0]
        // Grandpa starts hidden, two units past node 2 in z.
        actor.worldZ = day.data[1] + 2
        actor.isVisible= false

        queueByClass(GrandpaSkelState::class)
        queueByClass(SkinDefaultState::class)

        // Flag 1 starts him at node 35; otherwise he leaves through the door and walks from node 2
        // to node 35.
        if (hasFlag(1)) {
            val end = navGraph.getNode(35).position
            actor.worldX = end.data[0]
            actor.worldZ = end.data[1]
        } else {
            queueByClass(WaitDoorAction::class)
            queueByClass(HandHeadActor.HomeOutAction::class, 0)

            if (mood.needsStretch() && !hasHandItems()) {
                queueByClass(StretchState::class)
            }

            addRouteSegments(2, 35)
        }

        queueByClass(PlayAnimationCommand::class, animNames[0])

        // Seeded from Platform.current(), so the same platform value yields the same chop
        // sequence.
        val rnd = Random(Platform.current())
        // maxOf combines the energy-scaled value (energy 0.5 gives 9) with 8 to set how many
        // chop rounds are queued.
        val count = maxOf((mood.energy * 18).toInt(), 8)
        for (i in 0 until count) {
            // Values 0 and 1 pick a miss (2 in 5), values 2–4 a clean chop (3 in 5).
            val fail = rnd.nextInt(0, 5)
            when(fail){
                0 -> queueByClass(ChopAction::class, "woodcutter/choop_wood_fail", "chop_fail.ogg")
                1 -> queueByClass(ChopAction::class, "woodcutter/choop_wood_fail_2", "chop_fail.ogg")
                else -> {
                    queueByClass(ChopAction::class, "woodcutter/choop_wood", "chop.ogg")
                    // && binds tighter than ||, so mood level 1 always adds an idle pause while
                    // level 2 adds one with a 0.33 chance.
                    if (mood.level == 1 || mood.level == 2 && rnd.nextFloat()< 0.33f){
                        queueByClass(PlayAnimationCommand::class, "woodcutter/choop_wood_idle")
                    }
                }
            }

            // A sweat pause is likelier when energy is low: energy 0 gives 0.5, 0.75 gives 0.25
            // and 1 gives 0; above 1 the root is NaN and the test is false.
            val chance = 0.5f * sqrt(1- mood.energy)
            if (rnd.nextFloat()<chance) {
                queueByClass(PlayAnimationCommand::class, animNames[2])
            }
        }

        queueByClass(PlayAnimationCommand::class, animNames[1])

        queueByClass(CollectAction::class)
        queueByClass(HandHeadActor.TurnAction::class, 1)

        addRouteSegments(35, 2)

        queueByClass(MoveCommand::class, 2, MoveCommand.MoveType.MOVE)
        queueByClass(WaitDoorAction::class)
        queueByClass(HandHeadActor.HomeInAction::class)
        queueByClass(EndAction::class)
        super.onStart()

        eventQueue.addListener("rain", this)
    }

    override fun onEvent(event: EventDispatcher.Event) {
        if (event.name == "rain"){
            // rain cuts the chopping short
            removeCmdMatching {
                it is PlayAnimationCommand || it is ChopAction
            }
        }
    }

    override fun onActivate() {
        super.onActivate()
        // Stops listening and drops the carried firewood.
        eventQueue.removeListener(this)
        detachItem("firewood")
    }

    /**
     * Queues nothing, unlike onStart.
     */
    override fun onInit() {
    }

    inner class CollectAction : Command() {
        override val description: String = "collect"

        override fun start() {
            playAnimation(0, "woodcutter/choop_wood_collect", false)
        }

        override fun update(dt: Float) {
            // The firewood is attached to the hand only after the collect animation on track 0 has
            // finished.
            waitForTrack(0, dt) {
                spawnFirewood()
            }
        }

        private fun spawnFirewood() {
            attachHandItem(0, 2, "firewood", null, 0f, 1f, Vector2(0f), Vector2(-10f, -91f), 0.5f)
        }
    }


    inner class ChopAction(private val animName:String, private val soundName:String) : PlayAnimationCommand(animName) {

        override fun start() {
            // The listener on the returned track entry picks the sound events out of the chop
            // animation as it plays.
            playAnimation(0, animName, false)?.setListener { state, type, trackEntry, eventName ->
                onChopEvent(type, eventName)
            }
        }

        private fun onChopEvent(type: Int, eventName: String){
            // the chop animation signals its sound with a "snd" event
            if (type == 5 && eventName=="snd") {
                // The played sound is panned.
                panSound(playSound(soundName))
            }
        }
    }
}
