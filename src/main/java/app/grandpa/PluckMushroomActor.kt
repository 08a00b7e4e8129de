/*
 * Runs the grandpa mushroom-picking scene. onStarted reads the position of nav node 36, attaches
 * the basket, and either places the actor there or walks it out of the house to that node. Each
 * onInit call then queues an optional clip and a short walk near the mushroom spot. Once rain
 * arrives or the turn angle passes 120, it queues the route home instead, and rain also queues run
 * mode right away.
 */
package app.grandpa

import action.EndAction
import action.MoveCommand
import action.PlayAnimationCommand
import action.RouteToNodeAction
import action.SetModeRunAction
import action.SetOffsetCommand
import action.WaitDoorAction
import app.actor.HandHeadActor
import actor2.SpineLandscapeActor
import mood.Mood
import event.EventDispatcher
import app.math.Vector2
import util.IntFloatPair
import random.WeightedChooser

class PluckMushroomActor(controller: GameController, actor: SpineLandscapeActor, private val mood: Mood, i1: Int = 0)
    : UmbrellaActor("grandpa_mushrooms", controller, actor, i1), EventDispatcher.EventListener<Any?>
{
    companion object

    private val animNames = arrayOf(
        "pluck_the_mushroom/it_seemed",         //0
        "pluck_the_mushroom/pluck_the_mushroom",//1
    )

    private var rained = false

    override fun onBeforeStart()
    {
        super.onBeforeStart()
        createSpineActor("basket", "animation", 1f)
    }


    /**
     * onRain
     */
    fun onRainEvent(event: EventDispatcher.Event)
    {
        if (event.name == "rain") {
            rained = true
            // Queued at once, so the actor runs before the next onInit picks the homeward route.
            queueByClass(SetModeRunAction::class)
        }
    }

    override fun resolveRotationAnim(walkAnim: String, z: Boolean): String?
    {
        return when {
            walkAnim == animNames[0] || walkAnim == animNames[1]    -> if (z) "rotation/0" else null
            else                                                    -> super.resolveRotationAnim(walkAnim, z)
        }
    }

    override fun getSpeedScale(i1: Int, name: String): Float
    {
        return if (animNames.contains(name)) timeScale5 else {
            super.getSpeedScale(i1, name)
        }
    }


    private var mushroomPos = Vector2(0f, 0f)

    /**
     * Computed once at construction from the base speed and not refreshed later; getSpeedScale
     * returns it for both own clips.
     */
    private var timeScale5: Float = 1f / getBaseSpeed()

    /**
     * queues walk and mushroom plucking actions
     */
    override fun onInit()
    {
        val p6 = 0.6f
        if (!rained && !(getTurnAngle() > 120f))
        {
            // Three entries with equal weight 1f give 0, 1 or 2 about a third of the time each; 0
            // queues no clip.
            when (WeightedChooser(arrayOf(
                IntFloatPair(1f, 0),
                IntFloatPair(1f, 1),
                IntFloatPair(1f, 2),
            )).choose() as Int) {
                1 ->  queueByClass(PlayAnimationCommand::class, animNames[0])
                2 ->  queueByClass(PlayAnimationCommand::class, animNames[1])
            }

            // Example: mushroom at x 500 and body at x 300 facing right (direction 2) give delta
            // 200, which is not above 700. So offset -200 - 50 = -250 is queued for a move with
            // node 36 at walk speed 0.6. Facing right with delta over 700, or facing left with a
            // negative delta, queues a turn instead.
            val deltaFromPosition = mushroomPos.toArray()[0] - getWorldPos2D().toArray()[0]
            val isLookingRight = body.direction == 2
            if (deltaFromPosition > 700f && isLookingRight || deltaFromPosition < 0f && !isLookingRight) {
                queueByClass(HandHeadActor.TurnAction::class, if (isLookingRight) 1 else 0)
            }
            else {
                val safeDistance: Float = if(isLookingRight) -50f else 50f
                val offsetDelta = -deltaFromPosition + safeDistance
                queueByClass(SetOffsetCommand::class, offsetDelta, 0f)
                queueByClass(MoveCommand::class, mushroomIndex, MoveCommand.MoveType.MOVE_OFFSET)
                setWalkSpeed(p6)
            }

        }
        else {
            // The homeward sequence also restores walk speed 1.
            queueByClass(RouteToNodeAction::class, 2)
            queueByClass(WaitDoorAction::class)
            queueByClass(HandHeadActor.HomeInAction::class)
            queueByClass(EndAction::class)
            setWalkSpeed(1f)
        }
    }

    /**
     * Node used both for the start position and as the MOVE_OFFSET node.
     */
    private val mushroomIndex = 36

    override fun onStarted()
    {
        mushroomPos = getNavGraph().getNode(mushroomIndex).getPosition()
        queueByClass(GrandpaSkelState::class)
        queueByClass(SkinDefaultState::class)
        if (hasFlag(1)) {
            body.worldX = mushroomPos.toArray()[0]
            body.worldZ = mushroomPos.toArray()[1]
        }
        else {
            queueByClass(WaitDoorAction::class)
            queueByClass(HandHeadActor.HomeOutAction::class, 0)
            if (mood.isCheerful() && !hasHandItems()) {
                queueByClass(StretchState::class)
            }
            queueByClass(RouteToNodeAction::class, mushroomIndex)
        }
        // Both branches lock direction and attach the basket, and onDeactivate detaches it and
        // removes the rain listener.
        directionLocked = true
        attachItemToHand2(1, 1, "basket", null, 0f, 1f, Vector2(0f, -45f))
        super.onStarted()
        getEventQueue().addListener("rain", this)
    }

    override fun onEvent(event: Any?)
    {
        onRainEvent(event as EventDispatcher.Event)
    }

    override fun onDeactivate()
    {
        super.onDeactivate()
        detachItem("basket")
        getEventQueue().unregister(this)
    }
}
