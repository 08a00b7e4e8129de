/*
 * Moves a skier across the landscape along a navigation graph. placeAndFace snaps the body to the
 * path at one screen edge and queues an offset and a route toward the far end node.
 * playAnimationSequence chains ski animation runs, and the last entry's completion callback picks
 * the next run while the actor is active. getCurrentSpeed and getExtraSpeed derive speed from the
 * current animation's track time. The "beware_road" and "disappear" events toggle trafficWarning,
 * which slows the walk and holds the skier 20 units off the path.
 */
package app.grandpa

import action.SetModeRunAction
import app.grandpa.GameController as VillageActorController
import action.EndAction
import action.RouteToNodeOffsetAction
import action.SetOffsetCommand
import event.EventDispatcher
import mood.Mood
import app.math.Vector2
import rs.core.log
import rs.lib.mp.spine.SpineTrackEntry
import actor2.SpineLandscapeActor
import geometry.AlignMath

class GrandpaSki(controller: VillageActorController, actor: SpineLandscapeActor, mood: Mood, id: Int = 0) :
    UmbrellaActor("grandpa_ski", controller, actor, id), EventDispatcher.EventListener<EventDispatcher.Event> {
    private var variantIndex: Int = 0
    private var trafficWarning = false
    private var mode: String? = null
    /**
     * A getter, so it follows later changes to speed; with the 0.5 set in init, it gives 2.
     */
    private val speed2 get() = 1 / speed
    private val skiAnimations = arrayOf("ski/push2", "ski/walk2", "ski/walk")

    init {
        speed = 0.5f
        // Routing uses only the listed node ids until onInit switches to the full stage graph.
        setNavGraph(stage2.spineState.subGraph(listOf(24, 5, 1, 21, 22)))
        setGravityEnabled(false)
    }

    /**
     * For x = 0 (left half), worldX drops by 45, direction becomes 2, the offset is +50 and the
     * route leads to the last node. For the view width (right half), it is +45, direction 1,
     * offset -50 and the first node.
     */
    private fun placeAndFace(x: Float) {
        val targetPosition = Vector2(x, 0f)
        val middle = landscape.getView().getWidth() * 0.5f
        val oppositeDirection = if (x > middle) 1 else 0
        // Each pass re-snaps worldZ to the closest graph point using the position the previous
        // pass left.
        repeat(5) {
            val pp = navGraph.findClosestPoint(Vector2(body.worldX, body.worldZ))
            body.worldZ = pp.coords[1]
            body.screenX = container.globalToLocal(targetPosition).coords[0]
        }
        val d = 45f
        val offset = 0
        if (oppositeDirection == 1) {
            body.worldX += d
            direction = 1
            queueByClass(SetOffsetCommand::class, -50, offset)
            queueByClass(RouteToNodeOffsetAction::class, navGraph.getFirstNode(), true)
        } else {
            body.worldX -= d
            direction = 2
            queueByClass(SetOffsetCommand::class, 50, offset)
            queueByClass(RouteToNodeOffsetAction::class, navGraph.getLastNode(), true)
        }
        refreshDirection()
        applyFrameSpeed()
    }

    private fun applyFrameSpeed() {
        // velocity x is directionOf(direction2) times 0.4 times a variant factor; for example,
        // variant 0 gives 4.8 times that direction value, and z is zeroed.
        val currentSpeed = AlignMath.directionOf(direction2) * 0.8f * 0.5f
        velocity.values[2] = 0f
        val f = when (variantIndex) {
            0 -> 12f
            1 -> 8f
            2 -> 5f
            else -> 0f
        }
        velocity.values[0] = currentSpeed * f
    }

    private fun chooseNextRun() {
        if (mode == "run_through") {
            variantIndex = 0
            // random.nextInt(2) gives 0 or 1, and in playAnimationSequence either value results in
            // exactly one play of the push animation.
            playAnimationSequence(0, random.nextInt(2))
        } else {
            val i = random.nextInt(skiAnimations.size)
            variantIndex = i
            // n is 2, 3 or 4.
            val n = random.nextInt(2, 5)
            playAnimationSequence(i, n)
        }
    }

    private fun playAnimationSequence(i: Int, n: Int) {
        val animationName = skiAnimations[i]
        variantIndex = i
        // Plays n-1 entries, then a final flagged entry that carries the completion callback, so n
        // = 3 gives three plays in total.
        for (k in 0..<n - 1) {
            playAnimation(0, animationName, false, k > 0)
        }
        val e = playAnimation(0, animationName, false, true)
        e?.runOnComplete {
            onSequenceComplete()
        }
    }

    private fun onSequenceComplete() {
        // The check stops the chain of runs once the actor is no longer active.
        if (isActive) {
            chooseNextRun()
        }
    }

    override fun getSpeedScale(trackIndex: Int, animationName: String): Float {
        if (skiAnimations.contains(animationName)) {
            return speed2
        }
        return super.getSpeedScale(trackIndex, animationName)
    }

    override fun onEvent(event: EventDispatcher.Event) {
        if (logging) log("===" + body.name + ".onEvent(" + event.description + ")")
        when (event.description) {
            "beware_road" -> {
                trafficWarning = true
                val track0 = tracks.get(0)
                track0?.removeListener()
                // Replaces the current run with four plays of ski/walk, whose last entry registers
                // a fresh completion callback.
                playAnimationSequence(2, 4)
            }

            "disappear" -> {
                // Fails if the event has no target; only the tractor's disappearance clears the
                // warning.
                val tractor = (event.target ?: error("Required value was null.")).body
                if (tractor.name == "tractor") {
                    trafficWarning = false
                }
            }

            else -> {}
        }
    }

    /**
     * With speed2 = 2, push moves at 24, walk2 at 16 and walk at 10, or at 5 under a traffic
     * warning; outside the listed frame ranges the speed is 0.
     */
    override fun getCurrentSpeed(): Float {
        val track0 = spineObject.state.getCurrent(0) ?: return 0f
        val animationName = track0.animationName
        val trackTime = track0.trackTime
        // The skier moves only during the push frames of each animation
        when (animationName) {
            skiAnimations[0] -> {
                val range = SpineTrackEntry.range(4..13)
                val range2 = SpineTrackEntry.range(48..60)
                if (range.contains(trackTime) || range2.contains(trackTime)) {
                    return 12f * speed2
                }
                return 0f
            }

            skiAnimations[1] -> {
                val range = SpineTrackEntry.range(4..14)
                val range2 = SpineTrackEntry.range(33..44)
                if (range.contains(trackTime) || range2.contains(trackTime)) {
                    return 8f * speed2
                }
                return 0f
            }

            skiAnimations[2] -> {
                val range = SpineTrackEntry.range(10..21)
                val range2 = SpineTrackEntry.range(32..46)
                if (range.contains(trackTime) || range2.contains(trackTime)) {
                    return if (trafficWarning) 0.5f * speed2 * 5f else 5f * speed2
                }
                return 0f
            }
        }
        return super.getCurrentSpeed()
    }

    override fun updateRouteDirection(dt: Int): Boolean {
        // Does not turn along the route; it only keeps the body visible and records lastPosition.
        body.isVisible = true
        lastPosition = Vector2(body.worldX, body.worldZ)
        return true
    }

    fun setMode(value: String?) {
        mode = value
    }

    override fun onActivate() {
        super.onActivate()
        eventQueue.unsubscribe(this)
    }


    override fun onStarted() {
        queueByClass(GrandpaSkelState::class)
        if (mode == "run_through") {
            queueByClass(SkinDefaultState::class)
            placeAndFace(0f)
            queueByClass(EndAction::class)
        } else {
            queueByClass(SetModeRunAction::class)
            when (random.nextInt(2)) {
                // Picks the left or the right edge at random.
                0 -> placeAndFace(0f)
                1 -> placeAndFace(landscape.getView().getWidth())
            }
        }

        super.onStarted()
        // placeAndFace already set the velocity using the old variantIndex, so applyFrameSpeed
        // runs again after chooseNextRun picks the new variant.
        chooseNextRun()
        applyFrameSpeed()
        eventQueue.subscribe("beware_road", this)
        eventQueue.subscribe("disappear", this)
    }

    /**
     * For ski/walk only, f is 0.1 times the z-gap to the closest path point. Under a warning, the
     * result is (gap - 20) × -0.1, which is 2 at gap 0 and 0 at gap 20. Otherwise, with speed2 = 2
     * and gap 5, frames 10–21 give -2.5, frames 32–43 give 1.5, and any other frame gives -0.5.
     */
    override fun getExtraSpeed(): Float {
        val track0 = spineObject.state.getCurrent(0) ?: return 0f
        val animationName = track0.animationName
        val t = track0.trackTime
        if (animationName == skiAnimations[2]) {
            val pos1 = worldPos2D
            val pp = navGraph.findClosestPoint(pos1)
            if (trafficWarning) {
                return (pos1.coords[1] - pp.coords[1] - 20f) * -0.1f
            }
            val f = (pos1.coords[1] - pp.coords[1]) * 0.1f
            val range = SpineTrackEntry.range(10..21)
            if (range.contains(t)) {
                return speed2 * -1f - f
            }
            val range2 = SpineTrackEntry.range(32..43)
            if (range2.contains(t)) {
                return speed2 * 1f - f
            }
            return -f
        }
        return super.getExtraSpeed()
    }

    override fun onInit() {
        setNavGraph(stage2.graph)
        // A positive worldX re-places the body at the right edge; any other value re-places it at
        // the left edge. End is then queued.
        if (body.worldX > 0) {
            placeAndFace(landscape.getView().getWidth())
        } else {
            placeAndFace(0f)
        }
        queueByClass(EndAction::class)
    }

    companion object
}
