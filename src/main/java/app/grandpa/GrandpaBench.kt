/*
 * Drives the grandpa character on the village bench: walking to the seat, sitting, running one
 * activity loop, and leaving when it rains or has sat long enough. onInit2 queues the arrival and
 * the start action for the chosen variant. onInit then queues a batch of ActionState and book
 * commands, or the finish, get-up and walk-home sequence. Each ActionState or book command picks
 * an entry from the animations table by index and plays it on track 0. Event callbacks cut in on
 * the queue, and the music loop is shared between the command starts, onUpdate2 and onDeactivate.
 */
package app.grandpa

import app.grandpa.GameController as VillageActorController
import action.Command
import action.EndAction
import action.MoveCommand
import action.RouteToNodeAction
import action.SetModeRunAction
import action.SetOffsetCommand
import action.ThinkingCommand
import action.WaitDoorAction
import app.dog.InteractionActor
import event.EventDispatcher
import app.cow.MilkBowlController
import random.RandomUtils
import mood.Mood
import app.math.Vector2
import audio.SoundLoop
import rs.lib.mp.gl.actor.Actor
import actor2.SpineLandscapeActor
import app.actor.ActorRole
import app.actor.HandHeadActor
import app.actor.SpineWalkActor

/**
 * variant2 chooses the activity: 0 bench idles or sleep, 1 guitar, 2 balalaika, 3 reading. Its
 * start action is queued in onInit2 and its finish action in onInit. Flag 1 (hasFlag) places the
 * actor on the seat directly instead of walking it there.
 */
class GrandpaBench(controller: VillageActorController, actor: SpineLandscapeActor, private val variant2: Int, private val mood: Mood, flags: Int = 0) : UmbrellaActor("grandpa_bench", controller, actor, flags), EventDispatcher.EventListener<EventDispatcher.Event> {

    /**
     * Set only by the "rain" event; onInit reads it to end the activity early.
     */
    private var raining = false

    /**
     * The looping instrument sound started by ActionState and panned every onUpdate2. It is
     * stopped without being cleared, so once assigned it is never null again.
     */
    private var music: SoundLoop? = null
    /**
     * Cleared when BookFearState starts and set back once "book_fall" has been posted, so that
     * event fires once per fear reaction.
     */
    private var bookOpen = true

    /**
     * Every command refers to its animation by index into this table, so changing the order shifts
     * the meaning of every id in queueByClass calls, isSeatedAction and isHeadTrackable.
     */
    private val animations = arrayOf(
            "bench/bench_sit",
            "bench/bench_idle_1",
            "bench/bench_idle_2",
            "bench/bench_idle_3",
            "bench/bench_idle_apple",
            "bench/bench_idle_feed_chicken",
            "bench/bench_sleep_start",
            "bench/bench_sleep_finish",
            "bench/bench_sleep",
            "balalayika/balalayka",
            "balalayika/balalayka_start",
            "balalayika/balalayka_finish",
            "guitar/guitar_start",
            "guitar/guitar_finish",
            "guitar/guitar",
            "guitar/guitar2",
            "reading/book_start",
            "reading/book_finish",
            "reading/book_idle",
            "reading/reaction_fear",
            "reading/reaction_surprise",
            "reading/reaction_thought",
            "reading/leaf_through",
            "bench/bench_sleep_reaction",
            "bench/bench_sleep_reaction2",
            "bench/bench_sleep_reaction3",
            "bench/bench_sleep_reaction4",
            "bench/pet_dog"
    )

    init {
        isGravityEnabled = false
        walkSpeed = 0.65f

        // Attaches the grandma actor to this actor's attachedItems.
        attachedItems += stage.grandmaActor

        // These factories let queueByClass build the inner commands; ActionState takes its table
        // index from the first queued argument, cast to Int.
        cmdFactory.register(ActionState::class) { ActionState(it[0] as Int) }
        cmdFactory.register(SitState::class) { SitState() }
        cmdFactory.register(GetUpState::class) { GetUpState() }

        cmdFactory.register(BookFearState::class) { BookFearState() }
        cmdFactory.register(BookLeafThroughState::class) { BookLeafThroughState() }
        cmdFactory.register(BookSurpriseState::class) { BookSurpriseState() }
    }


    /**
     * Plays animations[actionId] once and also handles the music side effects for instrument ids.
     */
    inner class ActionState(val actionId: Int) : Command() {
        override val description: String
            get() = "action($actionId)"

        override fun update3(delta: Float) {
            updateTrack(0, delta)
            advanceTime(delta)
        }

        override fun start() {
            val actionId = actionId
            // 10 and 12 are the balalaika and guitar start ids; the sticky "music_play" event
            // stays posted until 11, 13 or onDeactivate cancels it.
            if (actionId == 10 || actionId == 12) {
                eventQueue.post(EventDispatcher.Event("music_play", this@GrandpaBench, sticky = true))
            }
            when {
                (music == null && actionId >= 14 && actionId < 16) -> {
                    music = loadAndPlaySound("village_guitar_loop.ogg", true)
                    playAnimation(0, this@GrandpaBench.animations[actionId], false)
                    return
                }
                (music == null && actionId == 9) -> {
                    music = loadAndPlaySound("balalaika.ogg", true)
                }
                (actionId == 13 || actionId == 11) -> {
                    eventQueue.cancel("music_play")
                    music?.stop()
                }
            }

            playAnimation(0, animations[actionId], false)
        }
    }

    inner class SitState : Command() {
        override val description: String
            get() = "sit"

        override fun update3(delta: Float) {
            updateTrack(0, delta)
            advanceTime(delta)
        }

        override fun start() {
            playAnimation(0, animations[0], false)
        }
    }

    inner class GetUpState : Command() {
        override val description: String
            get() = "getup"

        override fun update3(delta: Float) {
            updateTrack(0, delta)
            advanceTime(delta)
        }

        override fun start() {
            // Plays the sit animation (index 0) with two extra flags, false and true.
            playAnimation(0, animations[0], false, false, true)
        }
    }


    inner class BookFearState : Command() {

        override val description: String
            get() = "bookFear"

        override fun update3(delta: Float) {
            val track = tracks[0]
            if (!bookOpen && track != null) {
                // frame 121 of the animation at 30 fps
                if (track.trackTime >= 121 / 30f) {
                    bookOpen = true
                    eventQueue.post(EventDispatcher.Event("book_fall", this@GrandpaBench))
                }
            }
            updateTrack(0, delta)
            advanceTime(delta)
            // Each frame, sets the world Z to the nav-graph surface point's second coordinate plus
            // 1 at the current 2D position.
            actor.setWorldZ(navGraph.getSurfacePoint(worldPos2D).getCoords()[1] + 1)

        }

        override fun start() {
            bookOpen = false
            playAnimation(0, animations[19], false)
        }
    }

    inner class BookSurpriseState : Command() {
        override val description: String
            get() = "bookSurprise"

        /**
         * Unlike ActionState, this command and BookLeafThroughState call updateTrack but not
         * advanceTime.
         */
        override fun update3(delta: Float) {
            updateTrack(0, delta)
        }

        override fun start() {
            // Picks one of two voice clips at random from the "ru/" folder.
            val sound = RandomUtils.pick(arrayOf("nu_i_nu", "yo_mayo"))
            playSound("ru/$sound.ogg")
            playAnimation(0, animations[20], false)
        }
    }

    inner class BookLeafThroughState : Command() {
        override val description: String
            get() = "bookLeafThrough"

        override fun update3(delta: Float) {
            updateTrack(0, delta)
        }

        override fun start() {
            val sound = RandomUtils.pick(arrayOf("leaf_through1"))
            // The page sound is scheduled 1200 ms after start.
            playSoundDelayed(1200L, "$sound.ogg")
            playAnimation(0, animations[22], false)
        }
    }


    override fun onApproachReached(data: SpineWalkActor.ApproachData) {
        // Only approaches registered in onInit2 arrive here, and only "grandma" has one, at
        // distance 100.
        val actor = data.cachedActor ?: throw IllegalStateException("Required value was null.")
        when (actor.name) {
            "grandma" -> greetPassersby(actor)
        }
    }

    /**
     * Has an effect only while track 0 is in sleep_start (6) or the sleep loop (8). It turns the
     * head toward the passerby for 8000, clears queued commands through removeCmdMatching, then
     * queues the sleep finish (7), three bench_idle_1 (1) and a ThinkingCommand.
     */
    private fun greetPassersby(passerby: Actor) {
        val animations = listOf(animations[6], animations[8])
        if (animations.contains(trackAnims[0])) {
            setHeadVariation(HandHeadActor.HeadVariation.TARGET, passerby, 8000)

            removeCmdMatching()
            queueByClass(ActionState::class, 7)
            queueByClass(ActionState::class, 1)
            queueByClass(ActionState::class, 1)
            queueByClass(ActionState::class, 1)
            queueByClass(ThinkingCommand::class)
        }

    }

    override fun getSpeedScale(track: Int, name: String): Float {
        // Any animation from the table is scaled by 1 / baseSpeed, which cancels the actor's base
        // speed; for example, baseSpeed 2 gives 0.5.
        return if (animations.contains(name)) 1 / baseSpeed else super.getSpeedScale(track, name)
    }

    /**
     * For the sit animation, the turn uses "rotation/0" when rotation is allowed and no rotation
     * clip otherwise.
     */
    override fun resolveRotationAnim(walkAnim: String, allowRotation: Boolean): String? {
        return if (walkAnim == animations[0]) {
            if (allowRotation) return "rotation/0" else null
        } else super.resolveRotationAnim(walkAnim, allowRotation)
    }

    override fun getBlendDuration(cur: String, next: String): Float {
        // Repeating the sit animation blends in 0.1 s, and switching into bench_idle_apple (index
        // 4) cuts with no blend.
        return if (cur == next && cur == animations[0]) {
            0.1f
        } else if (next == animations[4]) {
            0f
        } else super.getBlendDuration(cur, next)
    }

    /**
     * Stops the music, then withdraws both sticky events this actor posted and its event
     * subscriptions.
     */
    override fun onDeactivate() {
        music?.stop()

        super.onDeactivate()

        eventQueue.cancel("music_play")
        eventQueue.cancel("grandpa_bench")
        eventQueue.unsubscribe(this)
    }

    /**
     * The getter builds a new predicate on each access. It matches ActionState ids for idles,
     * sleep, balalaika, guitar and book reading; the rain handler removes these.
     */
    private val isSeatedAction: (Command) -> Boolean
        get() = { it is ActionState && it.actionId in listOf(0, 1, 2, 3, 4, 5, 8, 9, 14, 15, 18, 19, 20) }

    override fun onInit2() {
        queueByClass(GrandpaSkelState::class)
        queueByClass(SkinDefaultState::class)

        // The offset is the actor's bench seat x and a y of 65. With flag 1, the actor is
        // placed directly at node 34 plus the offset; otherwise it walks out the door and moves
        // there.
        val d = Vector2(x = stage.benchController.getActorOffset(actor), y = 65f)
        if (hasFlag(1)) {
            val d1 = navGraph.getNode(34).getPoint()
            actor.setWorldPositionXZ(d1.add(d))
        } else {
            queueByClass(WaitDoorAction::class)
            queueByClass(HandHeadActor.HomeOutAction::class, 0)
            // A stretch is added only on the walking path, when the mood is happy and the hands
            // are empty.
            if (mood.isHappy() && !hasHandItems()) queueByClass(StretchState::class)
            queueByClass(SetOffsetCommand::class, d)
            queueByClass(MoveCommand::class, 34, MoveCommand.MoveType.MOVE_OFFSET_EXACT)
        }

        queueByClass(SitState::class)

        // Start actions: 1 → 12 guitar_start, 2 → 10 balalayka_start, 3 → 16 book_start; variant 0
        // goes straight to the idles.
        when (variant2) {
            1 -> queueByClass(ActionState::class, 12)
            2 -> queueByClass(ActionState::class, 10)
            3 -> queueByClass(ActionState::class, 16)
        }

        super.onInit2()

        // The subscriptions are taken after super.onInit2 and are released in onDeactivate.
        eventQueue.subscribe("rain", this)
        eventQueue.subscribe("appear", this)
        eventQueue.subscribe("disappear", this)
        eventQueue.subscribe("dog_bark", this)
        eventQueue.subscribe("beware_road", this)
        eventQueue.subscribe("interaction_request", this)

        addApproach(SpineWalkActor.ApproachData("grandma", 100f))
        // The sticky "grandpa_bench" event announces this actor and is cancelled in onDeactivate.
        eventQueue.post(EventDispatcher.Event("grandpa_bench", this, sticky = true))
    }

    override fun onUpdate2(l: Long) {
        super.onUpdate2(l)

        music?.let {
            panSound(it)
        }

    }

    override fun onEvent(event: EventDispatcher.Event) {
        val s = event.name
        when (s) {
            "beware_road" -> greetPassersby(event.sender?.actor ?: throw IllegalStateException("Required value was null."))
            "dog_bark" -> greetPassersby(event.sender?.actor ?: throw IllegalStateException("Required value was null."))
            "rain" -> {
                raining = true
                // Rain drops the queued seated actions and switches to run mode; the next onInit
                // sees raining and queues the walk home.
                removeCmdMatching { isSeatedAction(it) }
                queueByClass(SetModeRunAction::class)
            }
            "appear" -> {
                val e = event.sender ?: throw IllegalStateException("Required value was null.")
                if (e.actor.name == "tractor") {
                    // Looks at a tractor when one appears, and in the "disappear" branch goes back
                    // to random head movement only if that tractor was still the target.
                    setHeadVariation(HandHeadActor.HeadVariation.TARGET, e.actor)
                }
            }
            "disappear" -> {
                val e = event.sender ?: throw IllegalStateException("Required value was null.")
                if (e.actor.name == "tractor" && targetActor == e.actor) {
                    setHeadVariation(HandHeadActor.HeadVariation.RANDOM)
                }
            }
            "interaction_request" -> {
                val e = event.sender ?: throw IllegalStateException("Required value was null.")
                val script = e.actor.script ?: throw IllegalStateException("Required value was null.")
                // For the grandma actor with a MilkBowlController script, the answer is 1 only
                // when isBowlMood is set and the current command is ActionState 6 or 8 (falling
                // asleep or sleeping), otherwise 0. For the dog, the answer is 1 when the sender
                // is an InteractionActor whose human is GRANDPA; any other request gets no
                // response.
                if (e.actor == stage.grandmaActor && script is MilkBowlController) {
                    val a = currentCmd
                    val value = script.isBowlMood && a is ActionState && (a.actionId == 6 || a.actionId == 8)
                    eventQueue.post(EventDispatcher.Event("interaction_response", this, if (value) 1 else 0))
                } else if (e.actor == stage.dogActor && e is InteractionActor && e.getHuman() == ActorRole.GRANDPA) {
                    eventQueue.post(EventDispatcher.Event("interaction_response", this, 1))
                }
            }
        }
    }

    override fun isHeadTrackable(baseAnim: String): Boolean {
        // Head tracking is turned off for the sleep clips, the book idle, the three reactions and
        // the sleep reactions.
        if (listOf(
                        animations[6],
                        animations[7],
                        animations[8],
                        animations[18],
                        animations[19],
                        animations[20],
                        animations[21],
                        animations[23],
                        animations[24],
                        animations[25],
                        animations[26]
                ).contains(baseAnim)) {
            return false
        }

        return super.isHeadTrackable(baseAnim)
    }

    override fun onInit() {

        // The activity ends once age passes 30 for the balalaika variant or 180 for the others, or
        // after rain.
        val f = if (variant2 == 2) 30f else 180f
        if (raining || age > f) {
            // Finish actions mirror the start actions: 0 → 7, 1 → 13, 2 → 11, 3 → 17. The actor
            // then gets up, routes to node 2, goes through the door and ends.
            when (variant2) {
                0 -> queueByClass(ActionState::class, 7)
                1 -> queueByClass(ActionState::class, 13)
                2 -> queueByClass(ActionState::class, 11)
                3 ->  queueByClass(ActionState::class, 17)
            }
            queueByClass(GetUpState::class)
            queueByClass(RouteToNodeAction::class, 2)
            queueByClass(WaitDoorAction::class)
            queueByClass(HandHeadActor.HomeInAction::class)
            queueByClass(EndAction::class)
            return
        }

        when (variant2) {
            0 -> {
                // A 1 in 5 draw picks sleeping: sleep_start (6), the sleep loop (8) repeated, then
                // sleep_finish (7); otherwise a single idle id is drawn starting at 1.
                if (lazyStateMachine.nextInt(5) == 0) {
                    queueByClass(ActionState::class, 6)

                    val num = lazyStateMachine.nextInt(8, 13)
                    // 0..num is inclusive, so the sleep loop is queued num + 1 times, for example
                    // 9 to 13 times.
                    for (i in 0..num) {
                        queueByClass(ActionState::class, 8)
                    }

                    queueByClass(ActionState::class, 7)
                } else {
                    queueByClass(ActionState::class, lazyStateMachine.nextInt(1, 6))
                }
            }
            1 -> {
                val animId = lazyStateMachine.nextInt(2, 4)

                val numActions = lazyStateMachine.nextInt(2, 6)
                // The loop runs numActions + 1 times. 12 + animId maps animId 2 to 14 (guitar) and
                // 3 to 15 (guitar2).
                for (i in 0..numActions) {
                    queueByClass(ActionState::class, 12 + animId)
                }
            }
            2 -> {

                val numActions = lazyStateMachine.nextInt(2, 6)
                for (i in 0..numActions) {
                    // Each pass queues balalayka (9), which keeps the loop already started by id 9
                    // or reuses the existing sound.
                    queueByClass(ActionState::class, 9)
                }
            }
            3 -> {

                val numActions = lazyStateMachine.nextInt(7, 11)
                for (i in 0..numActions) {
                    queueByClass(ActionState::class, 18)
                    queueByClass(BookLeafThroughState::class)
                    // Each page turn follows book_idle. A draw of 16 values gives fear for 0,
                    // surprise for 1 or 2, thought (21) for 3 or 4, and no reaction for the other
                    // eleven.
                    when (lazyStateMachine.nextInt(16)) {
                        0 -> queueByClass(BookFearState::class)
                        1, 2 -> queueByClass(BookSurpriseState::class)
                        3, 4 -> queueByClass(ActionState::class, 21)
                    }
                }
            }
        }
    }

    companion object
}
