/*
 * Drives a sledding character that enters from a randomly chosen screen edge and rides along a
 * fixed chain of navigation nodes. The constructor limits navigation to a subgraph whose ends are
 * nodes 24 and 22. setup places the body on that graph at the chosen edge, then queues an offset
 * command and a route to one end node. onInit adds only an EndAction. While moving, every heading
 * maps to the single "sled/walk" animation, whose playback and movement speed are both scaled by
 * the inverse of the actor scale. onBeforeStart separately loads the owner's pig actor and queues
 * its idle and wave animations.
 */
package app.grandpa

import action.EndAction
import action.RouteToNodeOffsetAction
import action.SetOffsetCommand
import actor2.SpineLandscapeActor
import mood.Mood
import color.ColorUtil
import app.math.Vector2

class GrandpaSledding(controller: GameController, actor: SpineLandscapeActor, mood: Mood, index: Int = 0):
    UmbrellaActor("grandpa_pig_sledding", controller, actor, index) {
    private val mood = mood
    private val animations = arrayOf("sled/walk")
    /**
     * End nodes of the ride: index 0 is the target when starting at the right edge, index 1 when
     * starting at the left.
     */
    private val points = arrayOf(24, 22)

    /**
     * Inverse of the actor scale, set once at construction; for example, a scale of 0.5 gives 2.0,
     * so both the walk animation and the ground speed double.
     */
    private val walkSpeedFactor = 1.0f / getActorScale()
    private val spine get() = getOwner().pigActor.spine

    init {
        // The subgraph is built from these seven node ids, with the two route ends taken from
        // points.
        setNavGraph(stage2.spineState.subGraph(listOf(points[0], 5, 0, 23, 1, 21, points[1])))
    }

    override fun pickDirectionAnim(dir: Float, inSpace: Boolean): String {
        // Direction and space are ignored, because the sled has one movement animation.
        return  animations[0]
    }

    override fun getSpeedScale(track: Int, animationName: String): Float {
        if(animations.contains(animationName)) {
            return walkSpeedFactor
        }
        else {
            return super.getSpeedScale(track, animationName)
        }
    }

    override fun onBeforeStart() {
        super.onBeforeStart()
        val actor = getOwner().pigActor
        actor.loadAndRun{
            // If the owner was disposed before the load callback runs, the pig is never added or
            // shown.
            if(getOwner().isDisposed) return@loadAndRun
            getOwner().getContainer().addChild(actor)
            getOwner().pigActor.setVisible(true)
            spine.setPlaying(true)

            // Track 0 gets three idle plays, then a wave and a looping idle. Only the first call
            // (i = 0) passes false as the last argument.
            for (i in 0..2) {
                spine.setAnimation(0, "sled/idle", false, i > 0)
            }
            spine.setAnimation(0, "sled/wave", false, true)
            spine.setAnimation(0, "sled/idle", true, true)
        }
    }

    override fun getCurrentSpeed(): Float {
        val track = getBodySpine().getState().getCurrent(0)
        var speed = 0f
        // If track 0 is empty or unnamed, the speed stays 0. During "sled/walk" it is
        // walkSpeedBase times the inverse scale.
        track?.getAnimationName()?.let {
            speed = when(it) {
                animations[0] -> walkSpeedBase * walkSpeedFactor
                else -> super.getCurrentSpeed()
            }
        }
        return speed
    }

    override fun subscribe() {
        super.subscribe()
        // Removes the sled attachment from "pig". setup attaches it again through attachToSpine
        // with the same names.
        removeAttachment("pig", "sled")
    }

    override fun setup() {
        queueByClass(GrandpaSkelState::class)
        queueByClass(SkinDefaultState::class)

        // nextInt(2) yields only 0 or 1, the two branches below.
        val startIndex = getRandom().nextInt(2)
        // start at the right (1) or left (0) screen edge
        when(startIndex) {
            1 -> {
                val p = Vector2(getLandscape().getView().getWidth(), 0f)
                // Snaps world Z to the nearest nav node and sets screen X to the right edge,
                // converted into the container's local coordinates.
                for (i in 0..4) {
                    val p2 = Vector2(body.getWorldX(), body.getWorldZ())
                    val node = navGraph.findClosestPoint(p2)
                    body.setWorldZ(node.getCoords()[1])
                    body.setScreenX(getContainer().globalToLocal(p).getCoords()[0])
                }
                // Moves the start 35 world units along X from the edge; the left branch uses -35.
                body.setWorldX(body.getWorldX() + 35f)
                setDirection(1)
                // Offset of -100 here and +100 in the left branch, queued before the route to the
                // end node.
                queueByClass(SetOffsetCommand::class, -100, 0)
                queueByClass(RouteToNodeOffsetAction::class, points.first(), true)
            }
            0 -> {
                val p = Vector2(0f, 0f)
                for (i in 0..4) {
                    val p2 = Vector2(body.getWorldX(), body.getWorldZ())
                    val node = navGraph.findClosestPoint(p2)
                    body.setWorldZ(node.getCoords()[1])
                    body.setScreenX(getContainer().globalToLocal(p).getCoords()[0])
                }
                body.setWorldX(body.getWorldX() - 35f)
                setDirection(2)
                queueByClass(SetOffsetCommand::class, 100, 0)
                queueByClass(RouteToNodeOffsetAction::class, points.last(), true)
            }
            else -> throw (Exception("Unknown start type: $startIndex"))
        }
        attachToSpine("sled", "sled", 1.0f, 1.0f, 0f,0f,0f, -5f,0f,0f, false, "pig")
        getBodySpine().setSlotColorTransform("wite", ColorUtil.createColorTransform(1f))

        super.setup()

        // Culling is switched off after super.setup(), so the body is still drawn while it sits
        // past the screen edge.
        getBodySpine().setUseCulling(false)
    }

    override fun onInit() {
        queueByClass(EndAction::class)
    }

    companion object
}
