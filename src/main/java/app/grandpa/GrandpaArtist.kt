/*
 * Runs the grandpa "artist" routine: he walks out of the house to one of two painting spots, plays
 * a painting sequence there, then walks back in and ends. Variant 1 (the monalisa spot) is kept
 * only if grandma answers an interaction request or flag 2 is set; otherwise it falls back to
 * variant 0 (the summer tree). onStarted queues the walk out and onInit queues the painting and
 * the return. Every clip is picked by its index in paths, and the speed and blend overrides depend
 * on those same indices.
 */
package app.grandpa

import app.grandpa.GameController as VillageActorController
import action.Command
import action.EndAction
import action.MoveCommand
import action.RouteToNodeAction
import action.RouteToNodeOffsetAction
import action.SetOffsetCommand
import action.WaitDoorAction
import event.EventDispatcher
import event.EventDispatcher.Event
import ka.Interpolation
import app.math.Vector2
import app.village3.BenchPair
import app.village3.ScriptPair
import rs.core.p
import rs.lib.mp.spine.SpineTrackEntry
import actor2.SpineLandscapeActor
import app.actor.HandHeadActor
import geometry.AlignMath
import geometry.DebugFlags

class GrandpaArtist(controller: VillageActorController, actor: SpineLandscapeActor, variant: Int, randomOffset: Int = 0) : UmbrellaActor("grandpa_artist", controller, actor, randomOffset), EventDispatcher.EventListener<Event> {
    /**
     * Starts as the constructor's variant and may drop from 1 to 0 in onStarted; every later
     * branch reads this field, not the constructor argument.
     */
    private var variant4 = 0
    /**
     * Holds the value from grandma's last interaction_response; 1 starts the bench script.
     */
    private var interactionState = 0
    private val walkSpeed2: Float

    init {
        variant4 = variant
        // Playback scale for non-walk clips in paths; for example, a baseSpeed of 2 gives 0.5.
        walkSpeed2 = 1 / baseSpeed
        homeOutStart = 1.2f
        homeOutMargin = 0.1f
        // Lets queueByClass(PathAction::class, n) build a PathAction, taking the clip index from
        // the first argument.
        cmdFactory.register(PathAction::class) { PathAction(it[0] as Int) }
    }

    override fun getRandomVariant(): Int = 0

    /**
     * In walk mode: walking backward with a gap under 20 plays walk if direction2 is 1, otherwise
     * that spot's walk2 (21 or 3); a larger backward gap plays diagonal_walk_45; walking forward
     * plays walk below 20, otherwise diagonal_walk_from_45.
     */
    override fun pickDirectionAnim(gap: Float, backward: Boolean): String? {
        return if (moveMode == "walk") {
            if (backward) {
                if (gap < 20) {
                    if (direction2 == 1) paths.get(2) else if (variant4 == 1) paths.get(21) else paths.get(3)
                } else paths.get(4)
            } else {
                if (gap < 20) paths.get(2) else paths.get(5)
            }
        } else super.pickDirectionAnim(gap, backward)
    }

    override fun getHomeInAnimation(variant: Int): Pair<String, String> {
        return if (variant4 == 1) Pair(paths.get(20), "artist/home_in") else Pair(paths.get(1), "artist/home_in")
    }

    override fun getHomeOutAnimation(fullLength: Boolean): Pair<String, String> {
        setDirection(1)
        stopMoving()
        require(fullLength)
        return Pair(if (fullLength) paths.get(0) else "", "artist/home_out")
    }

    override fun getSpeedScale(actionIndex: Int, name: String): Float {
        // Indices 2 to 5 and the monalisa walk2 clip (21) are walk clips and keep walkSpeed; every
        // other clip in paths gets walkSpeed2.
        if (name in paths.slice(2..5) || name == paths.get(21)) {
            return walkSpeed
        } else if (name in paths) {
            return walkSpeed2
        }
        return super.getSpeedScale(actionIndex, name)
    }

    /**
     * Only a response whose actor is grandma is used; checkNotNull throws if the event has no
     * actor.
     */
    fun handleInteraction(event: Event) {
        if (DebugFlags.enabled && logging) p("===" + actor.name + ".onEvent(" + event.type + ")")
        if (event.type == "interaction_response") {
            val otherRef = checkNotNull(event.actor)
            if (otherRef.actor == villageLife.grandmaActor) {
                interactionState = event.value
                if (interactionState == 1) {
                    setSteering(BenchPair(this, otherRef, ScriptPair.StartMode.NONE))
                }
            }
        }
    }

    override fun getCurrentSpeed(): Float {
        // Walk clips on track 0 report the walk speed; any other clip defers to the base class,
        // and an empty track or a clip with no name counts as 0.
        val te: SpineTrackEntry? = spineObject.getState().getCurrent(0)
        if (te == null) {
            return 0.0f
        } else {
            val animationName = te.getAnimationName() ?: return 0.0f
            if (animationName in paths.slice(2..5) || animationName == paths.get(21)) {
                return walkSpeedBase * speed * walkSpeed
            }
            return super.getCurrentSpeed()
        }
    }

    /**
     * Each case below switches with no blending: starting the start clip from nothing, entering
     * home_out or either home_in, summer finish to summer walk2, monalisa walk2 to its finish,
     * leaving monalisa start, and any change into or out of monalisa finish.
     */
    override fun getBlendDuration(cur: String, next: String): Float {
        if (cur == "" && next == paths.get(6)) {
            return 0.0f
        }
        if (next == paths.get(0)) {
            return 0.0f
        }
        if (next == paths.get(1) || next == paths.get(20)) {
            return 0.0f
        }
        if (cur == paths.get(7) && next == paths.get(3) || (cur == paths.get(21) && next == paths.get(22))) {
            return 0.0f
        }
        if (cur == paths.get(36)) {
            return 0.0f
        }
        if (cur == paths.get(22) || next == paths.get(22)) {
            return 0.0f
        }
        return super.getBlendDuration(cur, next)
    }

    override fun onDeactivate() {
        super.onDeactivate()
        // Undoes the listener that onStarted adds for variant 1.
        eventQueue.removeListener(this)
    }

    override fun onStarted() {
        queueByClass(UmbrellaActor.GrandpaSkelState::class)
        queueByClass(UmbrellaActor.SkinDefaultState::class)
        var offset: Vector2
        var nodeIndex: Int
        // interactionState is read right after dispatch, so variant 1 survives only if a response
        // has already set it by then, or if flag 2 is set.
        if (variant4 == 1) {
            eventQueue.addListener("interaction_response", this)
            eventQueue.dispatch(Event("interaction_request", this, flags))
            if (!hasFlag(2) && interactionState == 0) {
                variant4 = 0
            }
        }
        if (variant4 == 1) {
            offset = Vector2(0.0f, -20.0f)
            nodeIndex = 7 // monalisa
        } else {
            // The summer tree offset is 0.45 times the sum of the positions of nodes 0 and 2, and
            // it is then added to node 0's position.
            offset = (navGraph.getNode(0).position()).plus(navGraph.getNode(2).position()).times(0.45f) //summer tree
            nodeIndex = 0 // summer tree
        }

        // With flag 1 the artist is placed straight at his spot; otherwise he waits for the door,
        // plays home_out, and routes there, first passing node 9 for monalisa.
        if (hasFlag(1)) {
            var position = navGraph.getNode(nodeIndex).position()
            position = position.plus(offset)
            actor.setWorldX(position.values[0])
            actor.setWorldZ(position.values[1])
        } else {
            queueByClass(WaitDoorAction::class)
            queueByClass(HandHeadActor.HomeOutAction::class, 1)
            if (variant4 == 1) {
                queueByClass(RouteToNodeAction::class, 9)
            }
            queueByClass(SetOffsetCommand::class, offset.y)
            queueByClass(RouteToNodeOffsetAction::class, nodeIndex, true)
        }
        super.onStarted()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        val curCmd = currentCmd
        if (curCmd is MoveCommand) {
            val dtSec = dt / 1000f
            // While heading for node 9 in direction 2, a Z beyond node 9's Z is pulled back toward
            // it: the remaining gap is scaled by Interpolation.exp(-0.5·dtSec) each frame, so for
            // a 16 ms frame, a is 0.008.
            if (this.direction2 == 2 && curCmd.index == 9) {
                val pos = navGraph.getNode(9).position()
                if (actor.getWorldZ() > pos.values[1]) {
                    val a = (0.5f * dtSec)
                    val dif = (actor.getWorldZ() - pos.values[1])
                    actor.setWorldZ(pos.values[1] + dif * Interpolation.exp(-a))
                }
            }
        }
    }

    override fun onEvent(event: Event) {
        handleInteraction(event)
    }

    override fun onInit() {
        // Ends any running script and clears steering, such as the bench pairing, before the
        // painting queue is built.
        if (currentScript != null) {
            currentScript!!.finish()
        }
        setSteering(null)
        // Only variant 0 queues the painting: start (6), then for each i from 0 to 5 an optional
        // idle clip i+14 (a 1-in-3 chance) before paint clip i+8, then finish (7). For example, i
        // = 2 may add idle_3 (16) and always adds paint_3 (10).
        if (variant4 == 0) {
            queueByClass(PathAction::class, 6)

            for (i in 0..5) {
                val value = 3

                if (lazyStateMachine.nextInt(value) == 0) {
                    queueByClass(PathAction::class, i + 14)
                }
                queueByClass(PathAction::class, i + 8)
            }
            queueByClass(PathAction::class, 7)
        }
        // Both variants then return to node 2, wait for the door, go home and end.
        queueByClass(MoveCommand::class, 2, MoveCommand.MoveType.MOVE)
        queueByClass(WaitDoorAction::class)
        queueByClass(HandHeadActor.HomeInAction::class)
        queueByClass(EndAction::class)
    }

    private val paths = arrayOf(
        "artist/home_out",
        "artist/summer_tree/home_in",
        "artist/walk",
        "artist/summer_tree/walk2",
        "artist/diagonal_walk_45",
        "artist/diagonal_walk_from_45",
        "artist/start",
        "artist/summer_tree/finish",
        "artist/summer_tree/paint_1",
        "artist/summer_tree/paint_2",
        "artist/summer_tree/paint_3",
        "artist/summer_tree/paint_4",
        "artist/summer_tree/paint_5",
        "artist/summer_tree/paint_6",
        "artist/summer_tree/idle_1",
        "artist/summer_tree/idle_2",
        "artist/summer_tree/idle_3",
        "artist/summer_tree/idle_4",
        "artist/summer_tree/idle_5",
        "artist/summer_tree/idle_6",
        "artist/monalisa/home_in",
        "artist/monalisa/walk2",
        "artist/monalisa/finish",
        "artist/monalisa/paint_1",
        "artist/monalisa/paint_2",
        "artist/monalisa/paint_3",
        "artist/monalisa/paint_4",
        "artist/monalisa/paint_5",
        "artist/monalisa/paint_6",
        "artist/monalisa/idle_1",
        "artist/monalisa/idle_2",
        "artist/monalisa/idle_3",
        "artist/monalisa/idle_4",
        "artist/monalisa/idle_5",
        "artist/monalisa/idle_6",
        "artist/monalisa/idle_7",
        "artist/monalisa/start"
    )

    /**
     * Plays one clip from paths once on track 0 and finishes when the track completes.
     */
    inner class PathAction(private val frame: Int) : Command() {
        private val label = "action($frame)"
        override val description: String
            get() {
                return label
            }

        override fun update2(dt: Float) {
            waitForTrack(0, dt) { resetPosition() }
        }

        override fun start() {
            playAnimation(0, paths[frame], false)
        }

        fun resetPosition() {
            // Only after monalisa/start (36) does it clear the velocity, realign the facing
            // through AlignMath.mapAlignment and stop moving.
            if (frame == 36) {
                velocity.values[0] = 0.0f
                velocity.values[1] = 0.0f
                velocity.values[2] = 0.0f
                this@GrandpaArtist.setDirection(AlignMath.mapAlignment(this@GrandpaArtist.direction2))
                this@GrandpaArtist.stopMoving()
            }
        }
    }

    companion object {
    }
}
