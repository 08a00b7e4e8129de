/*
 * Walks a character to a bench, sits them down and loops bench idle animations, one of which feeds
 * the chickens, until rain or age sends them home. onStarted queues the opening sequence, which
 * ends with one feeding idle, and then subscribes to "rain". onInit queues the next step: either
 * another idle picked by weight, or the walk home. onEvent records rain and queues an interrupt,
 * so the following onInit takes the homeward branch. The three inner commands share the animation
 * table and the firstSit flag.
 */
package app.grandpa

import app.grandpa.GameController as VillageActorController
import action.Command
import action.EndAction
import action.ExtractAction as InterruptAction
import action.MoveCommand
import action.RouteToNodeAction
import action.SetOffsetCommand
import action.WaitDoorAction
import event.EventDispatcher
import random.WeightedChooser
import mood.Mood
import app.math.Vector2
import actor2.SpineLandscapeActor
import app.actor.HandHeadActor.HomeInAction
import app.actor.HandHeadActor.HomeOutAction

class GrandpaBenchChicken(controller: VillageActorController, actor: SpineLandscapeActor, private val mood: Mood, id: Int = 0) :
    UmbrellaActor("grandpa_bench_chicken_feed", controller, actor, id),
    EventDispatcher.EventListener<EventDispatcher.Event> {
    private var rainStarted = false

    private val animationNames = arrayOf(
        "bench/bench_sit",
        "bench/bench_idle_1",
        "bench/bench_idle_2",
        "bench/bench_idle_feed_chicken"
    )
    /**
     * Reciprocal of speed, computed once when the object is built; getSpeedScale applies it to
     * every bench animation.
     */
    private var speed2 = 1 / speed
    /**
     * Makes chickenFlock.feed fire only once per play of the feeding animation;
     * IndexedAction.start re-arms it.
     */
    private var firstSit = true

    // Pairs of weight and animation index
    private val feedSchedule = WeightedChooser(
        arrayOf(
            Pair(1f, 1), Pair(1f, 2), Pair(2f, 3)
        )
    )

    init {
        setGravityEnabled(false)
        attachedItems.add(stage2.grandmaActor)
        // These registrations let queueByClass build the inner commands; IndexedAction takes its
        // index from the first queued argument, so queueByClass(IndexedAction::class, 3) builds
        // IndexedAction(3).
        cmdFactory.register(IndexedAction::class) { IndexedAction(it[0] as Int) }
        cmdFactory.register(SitAction::class) { SitAction() }
        cmdFactory.register(GetUpAction::class) { GetUpAction() }
    }

    override fun getSpeedScale(trackIndex: Int, animationName: String): Float {
        return if (animationNames.contains(animationName)) {
            speed2
        } else {
            super.getSpeedScale(trackIndex, animationName)
        }
    }

    /**
     * For the sit animation, no rotation animation is used going forward, and "rotation/0" is used
     * when reversed.
     */
    override fun resolveRotationAnim(walkAnim: String, reversed: Boolean): String? {
        if (walkAnim != animationNames[0]) return super.resolveRotationAnim(walkAnim, reversed)
        if (reversed) return "rotation/0"
        return null
    }

    override fun onEvent(event: EventDispatcher.Event) {
        when (event.description) {
            "rain" -> {
                rainStarted = true
                queueByClass(InterruptAction::class)
            }
        }
    }

    override fun getBlendDuration(cur: String, next: String): Float {
        // Only a repeat of the sit animation gets the short 0.1 blend; every other pair uses the
        // inherited duration.
        if (cur == next) {
            if (cur == animationNames[0]) return 0.1f
        }
        return super.getBlendDuration(cur, next)
    }


    override fun onActivate() {
        super.onActivate()
        // The rain subscription is added again only at the end of onStarted.
        eventQueue.unsubscribe(this)
    }

    override fun onStarted() {
        queueByClass(GrandpaSkelState::class)
        queueByClass(SkinDefaultState::class)
        queueByClass(WaitDoorAction::class)
        queueByClass(HomeOutAction::class, 0)
        if (mood.hasRain() && !hasHandItems()) {
            queueByClass(StretchState::class)
        }

        // The bench supplies this body's horizontal offset, and 65 is used as the second
        // coordinate before the move and the sit.
        val target1 = stage2.benchController.getActorOffset(body)
        queueByClass(SetOffsetCommand::class, Vector2(target1, 65f))
        queueByClass(MoveCommand::class, 34, MoveCommand.MoveType.MOVE_OFFSET)
        queueByClass(SitAction::class)

        // The first idle is always the feeding animation, before any weighted choice.
        queueByClass(IndexedAction::class, 3)
        super.onStarted()
        eventQueue.subscribe("rain", this)
    }

    override fun onInit() {
        // Leaves once rain has started or age passes 120. The return stops a further idle from
        // being queued after the homeward sequence.
        if (rainStarted || age > 120f) {
            queueByClass(GetUpAction::class)
            queueByClass(RouteToNodeAction::class, 2)
            queueByClass(WaitDoorAction::class)
            queueByClass(HomeInAction::class)
            queueByClass(EndAction::class)
            return
        }
        queueByClass(IndexedAction::class, feedSchedule.choose())
    }

    inner class IndexedAction(private val index: Int) : Command() {
        override val description: String = "action($index)"

        override fun start() {
            firstSit = true
            playAnimation(0, animationNames[index], false)
        }

        override fun update3(dt: Float) {
            val track = tracks.get(0)
            // Feeds once playback passes the halfway point: for example, a track time of 1.2 in a
            // 2.0 duration gives 0.6, which fires feed(34) and clears firstSit.
            if (index == 3) {
                if (firstSit && track != null) {
                    val t = track.getTrackTime() / track.getTrackDuration()
                    if (t > 0.5f) {
                        stage2.chickenFlock.feed(34)
                        firstSit = false
                    }
                }
            }
            updateWalk(0, dt)
            separateItems(dt)
        }
    }

    inner class GetUpAction : Command() {
        override val description: String = "getup"
        override fun start() {
            playAnimation(0, animationNames[0], false, false, true)
        }

        override fun update3(dt: Float) {
            updateWalk(0, dt)
            separateItems(dt)
        }
    }

    inner class SitAction : Command() {
        override val description: String = "sit"
        override fun start() {
            playAnimation(0, animationNames[0], false)
        }

        override fun update3(dt: Float) {
            updateWalk(0, dt)
            separateItems(dt)
        }

    }

    companion object
}
