/*
 * Runs a wandering character that either appears at a random node (flag 1) or comes out through
 * the door. It then walks to random nodes and plays a few randomly chosen mini-scene animations.
 * setup picks one of two node sets and registers for "rain" events. onInit either sends the
 * character straight home when the weather level exceeds 90 or builds the wander queue. A rain
 * event replaces the queued commands with opening the umbrella, walking to node 2, closing it and
 * going home, unless the current command is already home-in or end. update2 recomputes the
 * mini-scene playback speed from the mood's fatigue on every update.
 */
package app.grandpa

import action.EndAction
import action.PlayAnimationCommand
import action.RouteToNodeAction
import action.WaitDoorAction
import app.actor.HandHeadActor
import app.actor.HandHeadActor.HomeInAction
import app.actor.HandHeadActor.HomeOutAction
import actor2.SpineLandscapeActor
import mood.Mood
import event.EventDispatcher
import util.NoRepeatRandom

class GrandpaWander(controller: GameController, actor: SpineLandscapeActor, mood: Mood, index: Int = 0):
    UmbrellaActor("grandpa_wander", controller, actor, index ), EventDispatcher.EventListener<Any> {
    /**
     * Mini-scene picks go through this NoRepeatRandom rather than getRandom().
     */
    private val random = NoRepeatRandom(2)
    /**
     * Playback speed for mini-scenes only. update2 refreshes it and getSpeedScale returns it.
     */
    private var moodScale = 1F
    private val mood = mood
    /**
     * Assigned in setup and read in onInit, so setup must run first.
     */
    private lateinit var points: List<Int>
    /**
     * Index 7, "sweat", is queued only by the hot-mood checks in onInit. The random loop there
     * draws with nextInt(7).
     */
    private val miniScenes = arrayOf(
        "mini_scene/forgot_something",
        "mini_scene/it_seemed",
        "mini_scene/look_in_the_sky",
        "mini_scene/scratch_beard",
        "mini_scene/scratch_head",
        "mini_scene/pluck_a_flower",
        "mini_scene/thinkig_like_steve",
        "mini_scene/sweat"
    )

    init {
        setWalkSpeed(0.65F)
    }

    override fun getSpeedScale(track: Int, animationName: String): Float {
        if (miniScenes.contains(animationName)) return moodScale
        return super.getSpeedScale(track, animationName)
    }

    override fun onBeforeStart() {
        super.onBeforeStart()
        playUmbrellaAnimation()
    }

    override fun resolveRotationAnim(animName: String, isUmbrella: Boolean): String? {
        return when {
            // Mini-scenes involving the umbrella use the fixed "rotation/0" instead of the base
            // class choice.
            animName in miniScenes && isUmbrella -> "rotation/0"
            else -> super.resolveRotationAnim(animName, isUmbrella)
        }
    }
    override fun subscribe() {
        super.subscribe()
        // setup adds this listener back for "rain" after super.setup().
        eventQueue.removeListener(this)
    }

    override fun setup() {
        points =
            if (!getRandom().nextBoolean()) listOf(1, 23, 0, 5)
            else listOf(8, 9, 34, 2, 3, 18)

        queueByClass(GrandpaSkelState::class)
        queueByClass(SkinDefaultState::class)

        // With flag 1 the body is placed directly on a random node from points. Otherwise it
        // leaves through the door and stretches first if it is sleepy with empty hands.
        if(hasFlag(1)) {
            var node = navGraph.getNode(points.random()).getPosition()
            body.setWorldX(node.getCoords()[0])
            body.setWorldZ(node.getCoords()[1])
        }
        else {

            queueByClass(WaitDoorAction::class)
            queueByClass(HomeOutAction::class, 0)

            if (mood.isSleepy() && !hasHandItems()) {
                queueByClass(StretchState::class)
            }
        }
        super.setup()

        eventQueue.addListener("rain", this)
    }

    override fun onEvent(event: Any) {
        // The cast requires every delivered event to be an EventDispatcher.Event; setup subscribes
        // only to "rain".
        onRainEvent(event as EventDispatcher.Event)
    }

    override fun update2(dt: Long) {
        // mini-scene speed goes from 0.7 down to 0.5 as the mood value grows
        moodScale = 0.7f -0.19999999f * mood.getFatigue()
        super.update2(dt)
    }


    override fun onInit() {
        val weather = getWeatherLevel()
        // Above 90 there is no wander: the character walks to node 2, waits for the door, goes in
        // and ends.
        if (weather > 90) {
            walkToNode(2)
            queueByClass(WaitDoorAction::class)
            queueByClass(HomeInAction::class)
            queueByClass(EndAction::class)
        }
        else {

            // pick random points until a route gets queued
            do {
                val number = points.random()
            } while (routeToNode(number) == 0)
            // A hot mood adds a "sweat" scene before and after the random ones, each with its own
            // 30% chance (nextFloat above 0.7).
            if (mood.isHot() && getRandom().nextFloat() > 0.7f) queueByClass(
                PlayAnimationCommand::class,
                miniScenes[7]
            )
            // The upper bound is exclusive, so count is 2, 3 or 4.
            val count = getRandom().nextInt(2, 5)
            for (i in 0..<count) {
                val number2 = random.nextInt(7)
                queueByClass(PlayAnimationCommand::class, miniScenes[number2])
            }
            if(mood.isHot() && getRandom().nextFloat() > 0.7f) queueByClass(
                PlayAnimationCommand::class,
                miniScenes[7]
            )
        }
    }
    fun onRainEvent(event: EventDispatcher.Event) {
        if(event.type == "rain") {
            // When the character is already going in or ending, the current queue is kept.
            if (listOf(HandHeadActor.HomeInAction::class, EndAction::class).contains(getCurrentCommandClass())) {
                return
            }
            // Clearing drops the pending route and mini-scenes so the rain sequence runs next.
            clearCommands()

            queueByClass(UmbrellaOpenState::class)
            queueByClass(RouteToNodeAction::class, 2)
            queueByClass(UmbrellaCloseState::class)
            queueByClass(WaitDoorAction::class)
            queueByClass(HomeInAction::class)
            queueByClass(EndAction::class)
        }
    }

    companion object
}
