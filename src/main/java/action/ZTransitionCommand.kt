/*
 * Moves the actor by following one bone of an animation instead of steering it. start records the
 * starting XZ, works out a scale from the bone's vertical travel to the height gap to the target
 * node, and hooks two skeleton listeners. Each frame, resetRootBone clears the root before the
 * update, and alignRoot then stores the bone's offset and shifts the root to cancel it. update3
 * turns that stored offset into a world position until the track completes, and finish restores
 * the root and clears the listeners.
 */
package action

import geometry.AlignMath
import rs.lib.mp.spine.SpineObject
import math.BoneTransform
import app.math.Vector2
import kotlin.math.abs

class ZTransitionCommand(
    private val animName: String,
    private val boneName: String,
    private val slotIndex: Int,
    private val resetOnComplete: Boolean = false
) : Command() {
    /**
     * World height per unit of bone height, set in start.
     */
    private var scale: Float = 0f

    override val description: String
        get() = "zTransition($animName, $boneName, $slotIndex, $resetOnComplete)"

    override fun finish() {
        // Dispatching once runs resetRootBone, so the skeleton keeps a reset root before the
        // signals are cleared.
        character.spineObject.onPreUpdate.dispatch(character.spineObject)
        character.spineObject.onPostUpdate.removeAll()
        character.spineObject.onPreUpdate.removeAll()
        super.finish()
    }

    override fun update3(dtSec: Float) {
        val track = character.tracks[0] ?: throw IllegalStateException("Required value was null.")
        if (track.isComplete) {
            if (resetOnComplete) {
                // With resetOnComplete, the facing is derived again, and the velocity is replaced
                // by a horizontal push of moveSpeed over turnTime in the facing direction.
                character.setDirection(AlignMath.mapAlignment(character.direction2))
                character.refreshDirection()
                val v = character.velocity.data
                v[0] = 0.0f
                v[1] = 0.0f
                v[2] = 0.0f
                character.velocity.data[0] =
                    (character.moveSpeed * AlignMath.directionOf(character.direction2)) / character.turnTime
            }
            finish()
        } else {
            val root = character.spineActor
            // The bone offset is mirrored in x by the facing sign and scaled to world height. Its
            // x adds to the start X, its y becomes the height, and z stays at the start Z.
            val offset3 = (currentOffset * root.scale).multiply(Vector2(AlignMath.directionOf(root.direction).toFloat(), 1.0f)) * scale
            val toImageSpace3 = character.toImageSpace3D(
                BoneTransform(
                    startOffset.data[0] + offset3.data[0],
                    offset3.data[1],
                    startOffset.data[1]
                )
            )
            character.view.setWorldPosition(character.toWorldSpace(toImageSpace3))
        }
    }

    override fun start() {
        character.view.setVisible(true)
        val track = character.setAnimation(0, animName, false)
            ?: throw IllegalStateException("Required value was null.")
        startOffset = character.view.worldPositionXZ
        val currentAnchor = character.toImageSpace2(startOffset)
        val targetAnchor = character.navGraph.node(slotIndex).position
        val targetImage = character.toImageSpace2(targetAnchor)
        val bonePos = character.spineObject.getBonePosition(boneName, track.trackDuration)
        // The bone's height at the end of the track is the divisor below, so it must be nonzero.
        check(abs(bonePos.data[1]) > 1.0E-6f) { "inspect the \"$boneName\" bone position: $bonePos" }
        val currentY = character.projectToWorld(currentAnchor, character.view.worldZ).data[1]
        val refY = character.projectToWorld(targetImage, character.view.worldZ).data[1]
        // Example: refY 120, currentY 20, view scale 2 and bone height 50 give (120-20)/(2*50) =
        // 1.
        scale = (refY - currentY) / (character.view.scale * bonePos.data[1])
        check(!scale.isInfinite() && !scale.isNaN())
        character.spineObject.onPreUpdate.add(this::resetRootBone)
        character.spineObject.onPostUpdate.add(this::alignRoot)
    }

    private var startOffset = Vector2()
    private var currentOffset = Vector2()

    private fun resetRootBone(it: SpineObject) {
        val root = character.spineObject.skeleton.findBone("root")
            ?: throw IllegalStateException("Required value was null.")
        root.scaleX = -1.0f
        root.scaleY = 1.0f
        character.spineObject.setBonePosition("root", Vector2())
    }

    private fun alignRoot(it: SpineObject) {
        val bone = character.spineObject.skeleton.findBone(boneName)
            ?: throw IllegalStateException("Required value was null.")
        val scale = 1.0f / bone.scale
        currentOffset = Vector2(bone.worldX, bone.worldY)
        val root = character.spineObject.skeleton.findBone("root")
            ?: throw IllegalStateException("Required value was null.")
        root.scaleX = -scale
        root.scaleY = scale
        character.spineObject.setBonePosition("root", (-currentOffset) * scale)
    }

    companion object
}
