/*
 * Steers an actor toward a navigation node plus its move offset. start sets or keeps the offset
 * and asks the actor to turn toward the node, and finishes at once if that fails. update3 applies
 * force each frame until the actor's progress, measured in image space from lastPosition, covers
 * the distance to the target. It then reports the node through onTrackFinished and finishes.
 */
package action

import app.actor.SpineWalkActor
import geometry.AlignMath
import app.math.Vector2
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sign
import kotlin.math.sqrt

class MoveCommand(val index: Int, private var moveType: MoveType) : Command() {
    private var exact = false
    private var randomOffset = 0f

    /**
     * Restored by start in the two offset modes when non-null.
     */
    private var savedOffset: Vector2? = null

    override val description: String
        get() = "move($index, $moveType, isExact=$exact)"

    override fun update3(dtSec: Float) {
        // Throws when track 0 has nothing playing.
        val current = character.spineObject.state.getCurrent(0)
            ?: throw IllegalArgumentException("Required value was null.")
        val characterPos2D = character.worldPos2D
        val point = character.navGraph.node(index).position
        val targetPoint = point + character.moveOffset
        val toTargetInImageSpace = character.toImageSpace2(targetPoint) - character.toImageSpace2(character.lastPosition)
        val characterPosInImageSpace = character.toImageSpace2(characterPos2D) - character.toImageSpace2(character.lastPosition)
        val distToTarget = sqrt(toTargetInImageSpace.data[0] * toTargetInImageSpace.data[0] + toTargetInImageSpace.data[1] * toTargetInImageSpace.data[1])
        // A zero distance gives NaN here, but the distToTarget check below still sends that case
        // to the arrival branch.
        val dirToTarget = toTargetInImageSpace / distToTarget
        val projectionLength = dirToTarget.data[0] * characterPosInImageSpace.data[0] + dirToTarget.data[1] * characterPosInImageSpace.data[1]
        val command = character.cmdQueue.firstOrNull { it is MoveCommand } as MoveCommand?
        val isInertia = character.inertiaMode == SpineWalkActor.InertiaMode.INERTIA && command != null && command.moveType != MoveType.MOVE_OFFSET_EXACT
        // the target counts as reached once the projected progress covers the remaining distance
        if (!(projectionLength / max(distToTarget - (if (isInertia) character.speed else 0f), 1.0E-6f) >= 1f) && !(distToTarget < 1.0E-6f)) {
            val velocity = (targetPoint - characterPos2D).normalize()
            // Adds a sideways part, which is the velocity turned 90 degrees, scaled by extraSpeed
            // and signed by direction2.
            val currentFinalVelocity = velocity * character.currentSpeed + Vector2(-velocity.data[1], velocity.data[0]) * (character.extraSpeed * AlignMath.directionOf(character.direction2).toFloat())
            if (!character.walking && current.animationName in character.walkDiagAnims) {
                val direction = AlignMath.directionOf(character.spineActor.direction)
                val position = character.worldPos2D
                // When the actor isn't walking and a diagonal walk clip faces against the
                // horizontal movement, x is mirrored. On tracks flatter than 45 degrees the
                // vertical part is dropped too.
                if (direction != sign(character.getRelativeOffset(position, position + currentFinalVelocity).data[0]).toInt()) {
                    currentFinalVelocity.data[0] = -currentFinalVelocity.data[0]
                    if (abs(character.getAngleOfTrack(current)) < 45) {
                        currentFinalVelocity.data[1] = 0.0f
                    }
                }
            }
            character.applyForce(currentFinalVelocity, character.turnTime, dtSec)
            character.constrainToBounds(dtSec)
        } else {
            character.constrainToBounds(dtSec)
            // Exact moves snap onto the target and zero the velocity, so no leftover motion
            // carries the actor past it.
            if (moveType == MoveType.MOVE_OFFSET_EXACT) {
                character.view.setWorldPositionXZ(targetPoint)
                val vector = character.velocity
                val v = vector.data
                v[0] = 0.0f
                v[1] = 0.0f
                v[2] = 0.0f
            }
            character.onTrackFinished(index)
            this.finish()
        }
    }

    override fun start() {
        // MOVE clears the offset and MOVE_RANDOM_OFFSET draws a new one, and both unlock the
        // actor. The two offset modes keep the current offset and the lock state.
        when (moveType) {
            MoveType.MOVE -> {
                character.setLocked(false)
                character.moveOffset.data[0] = 0f
                character.moveOffset.data[1] = 0f
            }

            MoveType.MOVE_RANDOM_OFFSET -> {
                character.setLocked(false)
                val randomVector = Vector2.random(randomOffset)
                character.setMoveOffset(randomVector)
            }

            else -> {
                if (savedOffset != null) {
                    character.setMoveOffset(savedOffset!!)
                }
            }
        }
        if (!character.updateRouteDirection(index)) {
            finish()
        }
    }

    enum class MoveType {
        MOVE,
        MOVE_OFFSET,
        MOVE_RANDOM_OFFSET,
        MOVE_OFFSET_EXACT
    }
}
