/*
 * Drives a cat Spine actor on top of SpineWalkActor's walking logic, switching between walking
 * freely and being mounted on the host skeleton's "cat" slot. Commands from cmdFactory run as
 * PoseAction or TurnAction. PoseAction plays an entry of animationNames by index and eases the
 * actor toward a sit position. TurnAction plays a turn and then hands over to ThinkingCommand.
 * onEnter must run before computeSitPosition, because it captures the idle bone position that
 * computeSitPosition reads.
 */
package cat.actor

import action.Command
import action.ThinkingCommand
import actor2.SpineLandscapeActor
import geometry.AlignMath.directionOf as directionSign
import geometry.AlignMath.mapAlignment as oppositeDirection
import kotlin.math.abs
import kotlin.math.exp
import kotlin.random.Random
import math.BoneTransform
import app.math.Interpolation
import app.math.Vector2
import app.actor.SpineWalkActor

abstract class CatActor(actor: SpineLandscapeActor) : SpineWalkActor("cat", actor, 0, null) {
  /**
   * Position of bone character6 in the looping idle pose, captured in onEnter; reading it earlier
   * throws UninitializedPropertyAccessException.
   */
  private lateinit var idleBone38Pos: Vector2
  /**
   * Seconds of z fade left; subclasses set it together with targetZ, and onUpdate fades only while
   * it is above zero.
   */
  private var zFadeTime = 0f
  private var targetZ = 0f
  /**
   * Lets setAttached ignore repeated requests for the state it is already in.
   */
  private var attached = false
  /**
   * PoseAction indexes this by pose number, and getWalkAnimSet and getBlendDuration also pick
   * entries by index, so reordering changes all three.
   */
  private val animationNames = arrayOf(
    "idle/new/tree/tree_up",
    "idle/new/tree/tree_idle",
    "idle/new/tree/tree_dwn",
    "idle/tree/tree_dwn_turn",
    "walk/transition/0_to_0_tree",
    "walk/transition/0_tree_to_0",
    "idle/new/tree/tree_up_bird_1a",
    "walk/transition/0_tree_to_0_bench",
    "walk/transition/0_bench_to_0_tree",
    "walk/transition/0_bench_to_0_backyard",
    "walk/transition/0_backyard_to_0_bench"
  )

  init {
    setSpeed(1f)
    setWalkSpeedBase(60f)
    setRunSpeed(200f)
    setTurnMode(SpineWalkActor.TurnMode.BY_ANIMATION)
    setStepLength(1f)
    setBlendIn(0.55f)
    setBlendOut(0.4f)
    // Each instance gets a walk speed factor in [0.9, 1.1).
    setWalkSpeed(0.9f + Random.nextFloat() * 0.2f)
    setTurnTime(2f)
    setAcceleration(10f)
    // Both factories cast the first parameter to Int, so an empty or non-Int parameter array fails
    // here.
    cmdFactory.register(TurnAction::class) { params: Array<Any?> -> TurnAction(params[0] as Int) }
    cmdFactory.register(PoseAction::class) { params: Array<Any?> -> PoseAction(params[0] as Int) }
  }

  inner class PoseAction(val pose: Int) : Command() {
    private val label = "action($pose)"
    override val description: String get() {
      return label
    }

    override fun update(dt: Float) {
      require(owner.isActive()) { "Failed requirement." }
      when (pose) {
        0 -> {
          val track = getTracks().get(0) ?: throw IllegalStateException("Required value was null.")
          // Wrapping with modulo 1 restarts the ease on each pass of a looping track.
          val phase = (track.trackTime / track.trackDuration) % 1f
          // Eases in with the fourth power of the animation phase
          val factor = phase * (phase * phase * phase)
          val destination = computeSitPosition()
          val bodyAngle = route.getPoint(8).copy().coords().get(1)
          val dst = BoneTransform(destination, bodyAngle)
          val current = glActor.getWorldPosition()
          // Each frame closes a share of the remaining gap equal to factor: at phase 0.5 factor is
          // 0.0625, so 6.25% of the distance is covered that frame.
          val delta1 = BoneTransform(dst.coords().get(0) - current.coords().get(0), dst.coords().get(1) - current.coords().get(1), dst.coords().get(2) - current.coords().get(2))
          val delta2 = BoneTransform(delta1.coords().get(0) * factor, delta1.coords().get(1) * factor, delta1.coords().get(2) * factor)
          glActor.setWorldPosition(BoneTransform(current.coords().get(0) + delta2.coords().get(0), current.coords().get(1) + delta2.coords().get(1), current.coords().get(2) + delta2.coords().get(2)))
          val v = getVelocity()
          // Velocity shrinks by 0.7 every frame, so after ten frames about 3% remains.
          val betaVelocity = BoneTransform(v.coords().get(0) * 0.7f, v.coords().get(1) * 0.7f, v.coords().get(2) * 0.7f)
          setVelocity(betaVelocity)
        }
        2 -> {
          val destination = route.getPoint(8).copy()
          // Each axis decays exponentially, with the gap multiplied by exp(-dt) per call, so dt
          // 0.5 leaves about 61%. X and z head for route point 8's two coordinates, and y heads
          // for zero.
          glActor.setWorldX(glActor.getWorldX().let { destination.coords().get(0) + (it - destination.coords().get(0)) * exp(-dt * 1.0f) })
          glActor.setWorldY(glActor.getWorldY().let { (it - 0f) * exp(-dt * 1.0f) + 0f })
          glActor.setWorldZ(glActor.getWorldZ().let { destination.coords().get(1) + (it - destination.coords().get(1)) * exp(-dt * 1.0f) })
        }
      }
      // The block given to runCallback reverses the facing for poses 2 and 6 and refreshes the
      // animation.
      runCallback(0, dt) {
        require(owner.isActive()) { "Failed requirement." }
        if (pose == 2 || pose == 6) {
          setDirection(oppositeDirection(getMoveDirection()))
          updateAnimation()
        }
      }
    }

    /**
     * Visibility is forced on first. Pose 1 then mounts the skeleton, which hides the actor again,
     * and pose 2 unmounts it.
     */
    override fun start() {
      glActor.setVisible(true)
      playAnimation(0, animationNames[pose], false)
      when (pose) {
        0 -> glActor.setVisible(true)
        1 -> setAttached(true)
        2 -> setAttached(false)
      }
    }
  }

  inner class TurnAction(private val side: Int) : Command() {
    private val label = "turn"
    override val description: String get() {
      return label
    }
    override fun update(dt: Float) {
      moveTowards(BoneTransform(0f), 4f, dt)
      val track = getTracks().get(0)
      // Once track 0 is empty or complete, the facing flips and velocity is zeroed. Velocity is
      // then rebuilt along x only, as target speed times direction sign divided by world scale.
      if (track == null || track.isComplete) {
        setDirection(oppositeDirection(getMoveDirection()))
        val velocity = getVelocity()
        velocity.coords()[0] = 0f
        velocity.coords()[1] = 0f
        velocity.coords()[2] = 0f
        getVelocity().coords()[0] = getTargetSpeed() * directionSign(getMoveDirection()) / getWorldScale()
        if (walkAnimPrefix == "walk") {
          val walkVelocity = getVelocity()
          walkVelocity.coords()[0] = walkVelocity.coords()[0] * getWalkSpeedBase()
        }
        updateAnimation()
        setStateByClass(ThinkingCommand::class)
      }
    }

    override fun start() {
      // (sign + 1) / 2 maps -1 to 0 and 1 to 1; if that already equals side, no turn is played.
      if (side == (directionSign(getMoveDirection()) + 1) / 2) {
        setStateByClass(ThinkingCommand::class)
      } else {
        glActor.setVisible(true)
        playAnimation(0, walkAnimPrefix + "/turn", false)
      }
    }

  }

  protected fun setTargetZ(value: Float) {
    targetZ = value
  }

  protected fun setZFadeTime(value: Float) {
    zFadeTime = value
  }

  override fun getWalkAnimSet(): Set<String> {
    return super.getWalkAnimSet() + setOf(
      animationNames[0],
      animationNames[2],
      animationNames[3])
  }

  /**
   * Only entering walk/45 and leaving walk/from_45 yield a rotation animation; everything else
   * yields null.
   */
  override fun resolveRotationAnim(walkAnim: String, entering: Boolean): String? {
    return when (walkAnim) {
      "walk/90" -> null
      "walk/45" -> {
        if (entering) walkAnimPrefix + "/45_to_90" else null
      }
      "walk/from_45" -> {
        if (entering) null else walkAnimPrefix + "/from_45_to_from_90"
      }
      "walk/from_90" -> null
      else -> null
    }
  }

  /**
   * Speed follows track 0's animation and phase. For example, walk/stop at phase 0.5 with walk
   * speed 1.0 and base 60 gives 60, and from phase 0.75 on it gives 0. With no entry or no name
   * the result is 0.
   */
  override fun getCurrentSpeed(): Float {
    var speed = 0f
    val entry = getSpineObject().state.getCurrent(0)
    if (entry != null) {
      val track = entry.animationName
      if (track != null) {
        // Phase is not wrapped here, so on a looping track it can exceed 1.
        val phase = entry.trackTime / entry.trackDuration
        when (track) {
          "walk/stop" -> speed = if (phase < 0.75f) getWalkSpeed() * getWalkSpeedBase() else 0f
          "idle/turn_back_and_back" -> speed = if (phase > 0.8f) getWalkSpeed() * getWalkSpeedBase() else 0f
          "idle/shakes_off" -> speed = if (phase > 0.75f) getWalkSpeed() * getWalkSpeedBase() else 0f
          "run/end" -> speed = getWalkSpeed() * getWalkSpeedBase()
          "idle/rubs" -> if (phase > 0.5f) {
            speed = Interpolation.interpolate(phase, 0.5f, 1f) * (getWalkSpeed() * getWalkSpeedBase())
          }
          else -> return super.getCurrentSpeed()
        }
      }
    }
    return speed
  }

  override fun onExit() {
    super.onExit()
    // This removes every post-update listener on the spine object.
    getSpineObject().onPostUpdate.removeAll()
    setAttached(false)
  }

  /**
   * Bone character6's local position plus (4, -7), scaled by the host scale, gives the offset used
   * when mounting.
   */
  private fun computeAttachOffset(): Vector2 {
    val vector2 = Vector2(4f, -7f)
    val catbody = spineActor.getBone("character6")
    val local = catbody.getLocalPosition().add(vector2)
    return local.scale(stage2.host.scale)
  }
  private fun setAttached(value: Boolean) {
    if (value == attached) return
    attached = value
    val spineObject = stage2.spineObject ?: throw IllegalArgumentException("Required value was null.")
    if (value) {
      val localDst = computeAttachOffset()
      // While attached, glActor is hidden, so only the mounted copy shows.
      spineObject.attachSkeletonToSlot("cat", "cat", 0f, -glActor.getScale() / stage2.container.scale, 0f, 0f, 0f, localDst.coords().get(0), localDst.coords().get(1), 0f, true, getSpineObject())
      glActor.setVisible(false)
    } else {
      // A disposed actor is neither moved nor shown, but the skeleton is still removed from the
      // slot.
      if (!glActor.isDisposed()) {
        glActor.setWorldPositionXY(computeSitPosition())
        glActor.setVisible(true)
      }
      spineObject.removeSkeletonFromSlot("cat")
    }
  }

  /**
   * The turn animation is skipped only when both steps are nonzero and differ by under 90. For
   * example, 45 and 90 give null, while a 0 on either side always gives the turn.
   */
  override fun getFlipAnims(cur: String, next: String): Array<String>? {
    val step = turnSteps(cur)
    val step1 = turnSteps(next)
    return if (step != 0 && step1 != 0 && abs(step - step1) < 90) null else arrayOf(walkAnimPrefix + "/turn")
  }

  override fun onEnter() {
    super.onEnter()
    glActor.setVisible(false)
    // Updating with zero time poses the skeleton before the bone is read, so idleBone38Pos
    // reflects the idle pose.
    getSpineObject().state.setAnimation(0, animationNames[1], true)
    getSpineObject().update(0f)
    idleBone38Pos = spineActor.getBonePosition("character6")
  }

  override fun onUpdate(dt: Long) {
    super.onUpdate(dt)
    val step = dt * 0.001f
    if (zFadeTime > 0) {
      zFadeTime -= step
      val locuz = glActor.getWorldZ()
      // dt is converted from milliseconds, and the gap to targetZ is multiplied by exp(-2·s). A 16
      // ms frame keeps about 97% of the gap, so z may stop short when zFadeTime runs out.
      glActor.setWorldZ(targetZ + (locuz - targetZ) * Math.exp((-2 * step).toDouble()).toFloat())
    }
  }

  /**
   * Slot position minus the idle bone offset (x mirrored by facing sign), plus (4, -14). With slot
   * (100, 50), bone (10, 20) and sign -1, this gives (100+10+4, 50-20-14) = (114, 16).
   */
  private fun computeSitPosition(): Vector2 {
    val offset = Vector2(4f, -14f)
    val sitBonePosition = stage2.host.getSlotPosition("cat")
    val idleBoneScaledPosition = idleBone38Pos.copy().apply { this.coords().set(0, this.coords().get(0) * (directionSign(spineActor.getDirection()).toFloat())) }
    val globalSitPosition = sitBonePosition.subtract(idleBoneScaledPosition)
    return globalSitPosition.add(offset)
  }

  /**
   * The first matching rule wins. For example, any current animation ending in /turn gets 0 before
   * the flip-set and transition rules are checked.
   */
  override fun getBlendDuration(cur: String, next: String): Float {
    return when {
      cur == "walk/0" && next == "walk/turn" -> 0.1f
      cur == "run/0" && next == "run/turn" -> 0.1f
      cur.endsWith("/turn") -> 0f
      (next in getFlipAnimsSet()) -> 0.4f
      cur.startsWith("walk/transition/") -> 0f
      cur.startsWith("idle/") && next == "walk/start" -> 0.3f
      cur == "walk/stop" && next.startsWith("idle/") -> 0.4f
      cur == "walk/0" && next.startsWith("idle/") -> 0.25f
      cur.startsWith("idle/") && next == "walk/0" -> 0.25f
      cur == "idle/rubs" && next == "walk/0" -> 0.1f
      next == animationNames[2] -> 0f
      else -> super.getBlendDuration(cur, next)
    }
  }

  companion object
}
