/*
 * Drives a Spine-animated landscape character whose base animation on track 0 is layered with hand
 * tracks 1 and 2, a head track 3 and a head-tracking track 4. attachItemToHand records which hands
 * hold items and in what pose (handVisible, handState). The playAnimation override reads that
 * state each time track 0 changes, to pick matching hand animations and to restart the head loop.
 * onUpdate steers track 4 toward a target actor in TARGET mode, and onDirectionChanged mirrors
 * hand slots and hand tracks. Home-in, home-out and turn commands registered at construction each
 * end by switching the actor to ThinkingCommand.
 */
package app.actor

import action.Command
import action.ThinkingCommand
import actor2.SpineLandscapeActor
import animation.HandHeadAnimations
import app.village.runAnimation
import geometry.AlignMath
import geometry.DebugFlags
import app.math.Vector2
import homeanimation.HomeAnimations
import kotlin.random.Random
import random.RandomUtils
import rs.core.p
import rs.core.severe
import rs.lib.mp.gl.actor.Actor as BaseActor
import rs.lib.mp.spine.SpineTrackEntry
import util.PathUtils

abstract class HandHeadActor(id: String, actor: SpineLandscapeActor, order: Int) : BaseSpineActor(id, actor, order) {
    /**
     * NONE and TARGET leave track 3 alone when the base animation changes, RANDOM starts the
     * playHeadAnimation loop, RANDOM_FORWARD starts the playHeadSequence loop, and only TARGET
     * drives track 4 from onUpdate.
     */
    enum class HeadVariation {
        NONE, RANDOM, RANDOM_FORWARD, TARGET
    }

    /**
     * Pose code set by attachItemToHand: 0 carry, 1 lowered, 2 a single two-handed "hand_carry" on
     * track 1, and any other value falls back to lowered; values 2 and 3 also block the left/right
     * mirroring in onDirectionChanged.
     */
    private var handState = 0
    /**
     * While true, onDirectionChanged leaves attachments and hand tracks untouched.
     */
    protected var directionLocked = false
    /**
     * Slot and bone pair for handSide 3, filled by setItemAttachment; attachItemToHand throws
     * IllegalStateException if handSide 3 is used before it is set.
     */
    private var itemSlot: String? = null
    private var itemBone: String? = null
    /**
     * Counts down by each onUpdate dt while in TARGET mode; at zero or below, the head reverts to
     * RANDOM. The Int.MAX_VALUE default keeps TARGET until that much dt has accumulated.
     */
    private var headCountdown = 0

    /** When non-null, the head tracks this target's position. */
    protected var targetActor: BaseActor? = null

    /** Track time after which the actor's pseudoZ is raised above the floor during home-in. */
    protected var homeInThreshold: Float = 1f

    /** Track time after which worldZ is reset and pseudoZ becomes NaN during home-out. */
    protected var homeOutStart: Float = 1f

    /** Time before the end of the home-out animation at which it counts as complete. */
    protected var homeOutMargin: Float = 0.1f

    /**
     * Index 0 is the left hand on track 1 and index 1 is the right hand on track 2; a false entry
     * makes handAnimationName return "" so that hand's track is stopped.
     */
    private val handVisible = arrayOf(false, false)
    private var headVariation = HeadVariation.RANDOM
    /**
     * Blend time returned by getBlendDuration for head animations.
     */
    private var mixDuration = 0.3f
    /**
     * Actors that separateItems pushes apart from this actor along x.
     */
    protected val attachedItems = ArrayList<SpineLandscapeActor>()

    /**
     * Factory lambdas read the first command argument as an Int variant for home-out and turn.
     */
    init {
        this.speed = 10f
        this.turnMode = TurnMode.BY_ANIMATION
        this.switchToWalk()
        this.cmdFactory.register(HomeInAction::class) { HomeInAction() }
        this.cmdFactory.register(HomeOutAction::class) { HomeOutAction(it[0] as Int) }
        this.cmdFactory.register(TurnAction::class) { TurnAction(it[0] as Int) }
    }

    override fun onDirectionChanged(swapAnimations: Boolean) {
        val state = handState
        // The center and custom item slots used in hand states 2 and 3 have no left/right
        // counterpart, so nothing is mirrored then.
        if (state != 2 && state != 3 && !this.directionLocked) {
            if (DebugFlags.enabled && logging) {
                p("===${actor.name}.onChangeDirection(swapAnimations=$swapAnimations)")
            }

            // Each attachment on object_l moves to object_r and the reverse; attachments on any
            // other slot are skipped.
            for (entry in attachments.entries) {
                val att = entry.value
                val oldSlot = att.slot
                if (att.slot == "object_l" && att.bone == "object_l") {
                    att.slot = "object_r"
                    att.bone = "object_r"
                } else {
                    if (att.slot != "object_r" || att.bone != "object_r") continue
                    att.slot = "object_l"
                    att.bone = "object_l"
                }
                if (DebugFlags.enabled && logging) {
                    p("===${actor.name}.attachItemToHand(slot=${att.slot} bone=${att.bone} angle=${att.angBias})")
                }
                // Attachments registered by name only, with no object, just get their slot and
                // bone renamed.
                val objActor = att.obj ?: continue
                // Removes the skeleton from the old slot before reattaching it, so it never sits
                // in both hand slots, unless another item has already moved into that slot.
                if (attachments.values.none { it !== att && it.obj != null && it.slot == oldSlot }) {
                    spineObject.removeSkeletonFromSlot(oldSlot)
                }
                spineObject.attachSkeletonToSlot(
                    att.slot, att.bone, att.mass, att.scale, att.angBias,
                    att.sx, att.sy, att.x, att.y, att.mixDuration, att.discardSlot, objActor
                )
            }
            // handTracks is built crosswise, so index 0 takes the right hand's animation and index
            // 1 the left's, then swapSides mirrors each name to match the hand it now plays on.
            if (swapAnimations) {
                val handTracks = arrayOf(trackAnims[2], trackAnims[1])
                for (i in 0..1) {
                    handTracks[i] = PathUtils.swapSides(handTracks[i])
                }
                // getBlendDuration returns 0 while isTransitioning() holds, so the stop and replay
                // below swap without a blend.
                setTransitioning(true)
                for (i in 0..1) {
                    if (handVisible[i]) {
                        stopTrack(i + 1, 0f)
                    }
                }
                val tmp = handVisible[1]
                handVisible[1] = handVisible[0]
                handVisible[0] = tmp

                // Swap transitions such as left_to_right play once with mixout; every other hand
                // animation is replayed looping.
                for (i in 0..1) {
                    if (handVisible[i]) {
                        val reverse = isSwapAnimation(handTracks[i])
                        playAnimation(i + 1, handTracks[i], !reverse, false, reverse)
                    }
                }
                setTransitioning(false)
            }
        }
    }

    companion object {}

    override fun dispose() {
        super.dispose()
        this.resetColorTransform()
        this.targetActor = null
    }

    /**
     * After the base call, a track 0 change also re-derives the hand tracks and decides whether
     * the head loop must restart; other track indexes pass straight through.
     */
    override fun playAnimation(
        trackIndex: Int,
        name: String,
        isLooping: Boolean,
        mixin: Boolean,
        mixout: Boolean,
        mixDuration: Float
    ): SpineTrackEntry? {
        // Read before the base call so the old and new hand prefixes can be compared below.
        val oldBaseAnim = this.trackAnims[trackIndex]
        val entry = super.playAnimation(trackIndex, name, isLooping, mixin, mixout, mixDuration)

        if (trackIndex == 0) {
            // Footstep sounds apply only to animations in the current move mode folder, for
            // example "walk/45" when moveMode is "walk".
            val footsteps = entry != null && name.startsWith(this.moveMode + "/")
            val pendingHands = ArrayList<Pair<Int, String>>()

            // A failed base entry or an empty hand name stops that hand over 0.2; with mixin the
            // hand start is deferred to the listener below, otherwise it starts at once.
            for (i in 0..1) {
                val handAnim = this.handAnimationName(name, i)
                if (entry == null || handAnim == "") {
                    this.stopTrack(i + 1, 0.2f)
                    continue
                }
                val animTrack = i + 1
                if (mixin) {
                    pendingHands.add(Pair(animTrack, handAnim))
                } else {
                    super.playAnimation(i + 1, handAnim, isLooping, false, mixout, mixDuration)
                }
            }

            if (entry != null && (footsteps || pendingHands.isNotEmpty())) {
                // Step events on index 5 play one of footsteps1.ogg to footsteps7.ogg, since
                // nextInt(7) gives 0 to 6; every index 0 event starts all deferred hand tracks.
                entry.setListener { _, index, _, eventName ->
                    if (footsteps && index == 5 && eventName == "step") {
                        val num = this@HandHeadActor.lazyStateMachine.nextInt(7) + 1
                        this@HandHeadActor.panSound(this@HandHeadActor.loadSound("footsteps$num.ogg"))
                    }
                    // Start the hand tracks once the base animation reports an event on track 0
                    if (index == 0) {
                        for ((animTrack, handAnim) in pendingHands) {
                            super.playAnimation(animTrack, handAnim, isLooping, false, mixout, mixDuration)
                        }
                    }
                }
            }

            // Head tracks are dropped during rotation and transition animations.
            if (entry == null || !isHeadTrackable(name)) {
                this.stopTrack(3, 0.08f)
                this.stopTrack(4, 0.08f)
            } else {
                val oldHandPrefix = trackPrefixFor(oldBaseAnim)
                val newHandPrefix = trackPrefixFor(name)

                // The head loop restarts when track 3 is empty or the hand prefix changes, for
                // example "walk/0" to "walk/45" gives "tracks/hand/0/" versus "tracks/hand/45/".
                if (trackAnims[3].isEmpty() || (oldHandPrefix != null && newHandPrefix != null && newHandPrefix != oldHandPrefix)) {
                    when (headVariation) {
                        HeadVariation.NONE, HeadVariation.TARGET -> {}
                        HeadVariation.RANDOM -> this.playHeadAnimation(true)
                        HeadVariation.RANDOM_FORWARD -> this.playHeadSequence()
                    }
                }
            }
        }
        return entry
    }

    /**
     * Without flag 1 the actor is parked at the position of nav node 2, with z raised by 2, and
     * hidden before the base refresh runs.
     */
    override fun refreshVisibility() {
        if (hasFlag(1)) {
            actor.isVisible = true
        } else {
            val node = navGraph.findNode(2)
            if (node != null) {
                actor.worldX = node.position().coords()[0]
                actor.worldZ = node.position().coords()[1] + 2f
            }
            actor.isVisible = false
        }
        super.refreshVisibility()
    }

    /**
     * Clears the custom slot and all three standard hand slots whatever the item was attached to,
     * and hides both hands; handState keeps its last value.
     */
    fun detachItem(itemName: String) {
        val slot = itemSlot
        if (slot != null) {
            spineObject.removeSkeletonFromSlot(slot)
        }
        spineObject.removeSkeletonFromSlot("object_l")
        spineObject.removeSkeletonFromSlot("object_r")
        spineObject.removeSkeletonFromSlot("center_obj")
        attachments.remove(itemName)
        handVisible[1] = false
        handVisible[0] = false
    }

    /**
     * dt is narrowed to Int for the head-tracking countdown.
     */
    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        if (!isHeadTrackable(trackAnims[0])) {
            stopTrack(3, 0.08f)
            stopTrack(4, 0.08f)
        } else {
            when (headVariation) {
                HeadVariation.NONE, HeadVariation.RANDOM, HeadVariation.RANDOM_FORWARD -> {}
                HeadVariation.TARGET -> updateHeadTracking(dt.toInt())
            }
        }
    }

    /**
     * Each attached item within 1 unit of depth and under 40 units apart in x is pushed apart,
     * both sides by half the overlap scaled by 1 - exp(-dt/2). Example: a gap of 10 gives overlap
     * 30; with dt 2 each moves about 15 × 0.632 ≈ 9.5, leaving about 29. Items at the same x get
     * no push, since signum is 0.
     */
    protected fun separateItems(dt: Float) {
        val iterator = attachedItems.iterator()
        while (iterator.hasNext()) {
            val other = iterator.next()
            val tooFar = Math.abs(this.actor.worldZ - other.worldZ) > 1f
            if (!tooFar) {
                val dist = other.worldX - this.actor.worldX
                val dist2 = 40f - Math.abs(dist)
                if (dist2 > 1.0E-6F) {
                    var t = 0.5f * dist2 * Math.signum(dist)
                    t *= 1f - Math.exp((-dt * 0.5f).toDouble()).toFloat()
                    this.actor.worldX -= t
                    other.worldX += t
                }
            }
        }
    }

    /**
     * Checks run in order: 0 while transitioning; 0 when a hand track involving hand_carry starts
     * from or ends on an empty name; 0.1 for rotation_walk "_to_" turns; 0.3 leaving rotation/0 or
     * entering home_in; 0 for a carry left/right swap. Then 0.3 into carry or lowered poses, 0
     * into home_out, mixDuration for head animations, and the base class decides the rest.
     */
    override fun getBlendDuration(cur: String, next: String): Float {
        if (this.isTransitioning()) {
            return 0f
        } else if (!cur.startsWith("tracks/hand/") && !next.startsWith("tracks/hand/") || cur.isNotEmpty() && next.isNotEmpty() || !(cur + next).contains(
                "hand_carry"
            )
        ) {
            // Applies when neither name is a rotation_walk turn containing "_to_"; otherwise 0.1
            // is returned below.
            if ((!cur.startsWith("rotation_walk/") || !cur.contains("_to_")) && (!next.startsWith("rotation_walk/") || !next.contains("_to_"))) {
                if (cur == "rotation/0" && !next.startsWith("rotation/")) {
                    return 0.3f
                } else if (next.startsWith("home_in/")) {
                    return 0.3f
                } else if ((!cur.contains("/hand_carry_right") || !next.contains(
                        "/hand_carry_left"
                    )) && (!cur.contains("/hand_carry_left") || !next.contains(
                        "/hand_carry_right"
                    ))
                ) {
                    // For example, "tracks/hand/0/hand_lowered_left" as next blends over 0.3.
                    if (next.contains("/hand_carry") || next.contains("/hand_lowered")) {
                        return 0.3f
                    } else if (next.contains("home_out/") || next == "home_out") {
                        return 0f
                    } else if (next.endsWith("/head") || next.endsWith(
                            "/head_left"
                        ) || next.endsWith("/head_right")
                    ) {
                        return mixDuration
                    } else if (HandHeadAnimations.head.contains(next)) {
                        // HandHeadAnimations.head[3] cuts in with no blend; the other entries of
                        // that list use mixDuration.
                        return if (next == HandHeadAnimations.head[3]) 0f else mixDuration
                    } else {
                        return super.getBlendDuration(cur, next)
                    }
                } else {
                    return 0f
                }
            } else {
                return 0.1f
            }
        } else {
            return 0f
        }
    }

    /**
     * Maps the base animation plus handState to a hand track path, for example "walk/45", state 0,
     * hand 0 → "tracks/hand/45/hand_carry_left". Rotation animations use the transition name
     * instead, for example "rotation/0", hand 1 → "tracks/hand/rotation/hand_carry_right_to_left".
     * Returns "" for a hidden hand, for the right hand in state 2, or for an unmapped animation.
     */
    private fun handAnimationName(name: String, handIndex: Int): String {
        if (!handVisible[handIndex]) {
            return ""
        }
        val handAnim = when (handState) {
            0 -> if (handIndex == 0) "hand_carry_left" else "hand_carry_right"
            1 -> if (handIndex == 0) "hand_lowered_left" else "hand_lowered_right"
            2 -> if (handIndex == 0) "hand_carry" else ""
            else -> if (handIndex == 0) "hand_lowered_left" else "hand_lowered_right"
        }
        val transitionAnim = when (handState) {
            0 -> if (handIndex == 0) "hand_carry_left_to_right" else "hand_carry_right_to_left"
            1 -> if (handIndex == 0) "hand_lowered_left" else "hand_lowered_right"
            2 -> if (handIndex == 0) "hand_carry" else ""
            else -> if (handIndex == 0) "hand_lowered_left" else "hand_lowered_right"
        }
        // In state 2 the right hand has no animation of its own, because the two-handed carry runs
        // on track 1 alone.
        if (handAnim.isEmpty() && transitionAnim.isEmpty()) {
            return ""
        }
        return if (name == "bench/bench_sit") {
            "tracks/hand/0/$handAnim"
        } else if (name == "home_in/default") {
            "tracks/hand/home_in/$handAnim"
        } else if (name == "home_out/default") {
            "tracks/hand/home_out/$handAnim"
        } else if (name == HandHeadAnimations.homeIn()[0]) {
            "tracks/hand/home_in_scene/$handAnim"
        } else if (name == HandHeadAnimations.homeIn()[1] || name == HandHeadAnimations.homeIn()[2]) {
            "tracks/hand/home_in_direct/$handAnim"
        } else if (name == HandHeadAnimations.moveAnimations()[0] || name == HandHeadAnimations.moveAnimations()[1] || name == HandHeadAnimations.moveAnimations()[2]) {
            "tracks/hand/0/$handAnim"
        } else if (name == HomeAnimations.variants()[1]) {
            "tracks/hand/home_out/hand_carry_right"
        } else if (name == "rotation/0") {
            "tracks/hand/rotation/$transitionAnim"
        } else if (name == "rotation/45") {
            "tracks/hand/rotation_45/$transitionAnim"
        } else if (name == "rotation/from_45") {
            "tracks/hand/rotation_from_45/$transitionAnim"
        } else {
            val prefix = trackPrefixFor(name)
            if (prefix != null) prefix + handAnim else ""
        }
    }

    /** Returns the hand track prefix for the given animation, or null if there is none. */
    private fun trackPrefixFor(name: String): String? = when (name) {
        // Only the first two home-in variants get a hand prefix here.
        HandHeadAnimations.homeIn()[0] -> "tracks/hand/home_in_scene/"
        HandHeadAnimations.homeIn()[1] -> "tracks/hand/home_in_direct/"
        "rotation/0" -> "tracks/hand/rotation/"
        "rotation/45" -> "tracks/hand/rotation_45/"
        "rotation/from_45" -> "tracks/hand/rotation_from_45/"
        else -> if (name.startsWith("walk/")) {
            // The rest of the name becomes the folder, so "walk/90_to_90" maps to
            // "tracks/hand/90_to_90/".
            val angle = name.substringAfter("walk/")
            "tracks/hand/$angle/"
        } else null
    }

    /** Returns the head track prefix for the given animation, or null if there is none. */
    private fun headTrackPrefix(name: String): String? = when (name) {
        // Groups base animations by head angle folder; a null result makes callers fall back to
        // "tracks/head2/0/".
        HandHeadAnimations.homeIn()[0],
        HandHeadAnimations.homeIn()[1],
        "walk/0" -> "tracks/head2/0/"

        "walk/0_to_45",
        "walk/90_to_90",
        "walk/45" -> "tracks/head2/45/"

        "walk/45_to_90",
        "walk/90" -> "tracks/head2/90/"

        "walk/from_45" -> "tracks/head2/from_45/"
        "walk/from_90" -> "tracks/head2/from_90/"
        else -> null
    }

    /**
     * True for animations that move between hands, which play once instead of looping.
     */
    private fun isSwapAnimation(name: String): Boolean {
        return name.contains("left_to_right") || name.contains("right_to_left")
    }

    /**
     * Picks head_left or head_right at random under the base animation's head folder, queues an
     * empty animation on track 3 after a getHeadDelay pause, and plays the pose. Completion calls
     * back through onHeadAnimationComplete, so the loop keeps running until something else
     * replaces track 3. With randomDelay true the pose starts without mixin. Track 4 is stopped in
     * every case while the head is enabled.
     */
    private fun playHeadAnimation(randomDelay: Boolean) {
        if (this.headEnabled) {
            val prefix = headTrackPrefix(trackAnims[0]) ?: "tracks/head2/0/"
            val headAnim = prefix + listOf("head_left", "head_right").random(Random)
            if (spineObject.state.hasAnimation(headAnim)) {
                val upperAnim = trackAnims[3].substringAfterLast('/')
                spineObject.state.addEmptyAnimation(3, 0.08f, getHeadDelay(upperAnim))
                val entry = super.playAnimation(
                    3,
                    headAnim,
                    false,
                    !randomDelay,
                    false,
                    getHeadDelay("head")
                ) ?: return
                entry.runOnComplete(::onHeadAnimationComplete)
            } else {
                // A missing pose is logged only for non-default folders; either way track 3 stops.
                if (prefix != "tracks/head2/0/" && !spineObject.state.hasAnimation(headAnim)) {
                    severe("=== ${actor.name}: Head animation not found: $headAnim")
                }
                super.stopTrack(3, 0.08f)
            }
            super.stopTrack(4, 0.08f)
        }
    }

    private fun onHeadAnimationComplete() {
        playHeadAnimation(false)
    }

    /**
     * nextInt(3) picks head[0], head[2] or head[3], one third each. The current pose first returns
     * to head[1]: head[0] directly, head[2] after one replay, head[3] through head[2]. The new
     * pose is then reached the same way, head[3] through head[2]. Completion of the last queued
     * entry restarts the sequence, and a null entry throws IllegalStateException.
     */
    private fun playHeadSequence() {
        if (this.headEnabled) {
            val headCenterAnim = HandHeadAnimations.head[1]
            val headEvent = this.lazyStateMachine.nextInt(3)
            val nextHeadAnim =
                if (headEvent != 0) if (headEvent != 1) HandHeadAnimations.head[3] else HandHeadAnimations.head[2] else HandHeadAnimations.head[0]
            val lastHeadAnim = this.trackAnims[3]
            if (lastHeadAnim == HandHeadAnimations.head[0]) {
                super.playAnimation(
                    3, headCenterAnim, false, true, false, getHeadDelay(
                        lastHeadAnim
                    )
                )
            } else if (lastHeadAnim == HandHeadAnimations.head[2]) {
                super.playAnimation(3, lastHeadAnim, false, true, true, getHeadDelay(lastHeadAnim))
                super.playAnimation(3, headCenterAnim, false, true, false, 0f)
            } else if (lastHeadAnim == HandHeadAnimations.head[3]) {
                super.playAnimation(3, lastHeadAnim, false, true, true, getHeadDelay(lastHeadAnim))
                super.playAnimation(3, HandHeadAnimations.head[2], false, true, true, 0f)
                super.playAnimation(3, headCenterAnim, false, true, false, 0f)
            }
            val entry = if (nextHeadAnim == HandHeadAnimations.head[0]) {
                super.playAnimation(3, nextHeadAnim, false, true, false, getHeadDelay(headCenterAnim))
            } else if (nextHeadAnim == HandHeadAnimations.head[2]) {
                super.playAnimation(3, nextHeadAnim, false, true, false, getHeadDelay(headCenterAnim))
            } else if (nextHeadAnim == HandHeadAnimations.head[3]) {
                super.playAnimation(3, HandHeadAnimations.head[2], false, true, false, getHeadDelay(headCenterAnim))
                super.playAnimation(3, nextHeadAnim, false, true, false, 0f)
            } else {
                null
            }
            (entry ?: throw IllegalStateException("Required value was null.")).runOnComplete(::onHeadSequenceComplete)
            super.stopTrack(4, 0.08f)
        }
    }

    private fun onHeadSequenceComplete() {
        playHeadSequence()
    }

    /**
     * After the countdown expires, setHeadVariation(RANDOM) also clears targetActor, so the null
     * check below returns from then on.
     */
    private fun updateHeadTracking(dt: Int) {
        headCountdown -= dt
        if (headCountdown <= 0) {
            setHeadVariation(HeadVariation.RANDOM)
            playHeadAnimation(true)
        }
        val target = targetActor ?: return
        val basePrefix = headTrackPrefix(trackAnims[0]) ?: "tracks/head2/0/"
        // A straight-facing base animation counts as 30 degrees.
        var spineAngle = turnSteps(trackAnims[0])
        if (Math.abs(spineAngle.toFloat()) < 1.0E-6F) {
            spineAngle = 30
        }
        // Measures from a point 50 units above the actor, in image space, with x mirrored for the
        // facing direction.
        val wp = this.worldPos2D.add(Vector2(0f, 50f))
        val pp = this.toImageSpace2(wp)
        val php = this.toImageSpace2(Vector2(target.worldX, target.worldZ)).sub(pp).normalize()
        php.coords()[0] *= AlignMath.directionOf(direction2).toFloat()
        // Converts to degrees, subtracts the body angle, and scales so 45 degrees of difference is
        // full weight. Example: 75° with spineAngle 30 gives (75 − 30)/45 = 1 → head_left at alpha
        // 1; 0° gives −0.67 → head_right at alpha 0.67.
        val degrees = (Math.atan2(php.coords()[1].toDouble(), php.coords()[0].toDouble()).toFloat() * 57.29578f - spineAngle.toFloat()) / 45f
        val ratio = Math.min(Math.max(degrees, -1f), 1f)
        val index = if (ratio > 0f) 0 else 1
        val tdoorName = basePrefix + arrayOf("head_left", "head_right")[index]
        // Only a side change restarts track 4; the weight below is refreshed every update.
        if (this.trackAnims[4] != tdoorName) {
            super.playAnimation(
                4,
                tdoorName,
                false,
                false,
                false,
                0.0f
            )
        }

        val e2 = this.tracks[4]
        if (e2 != null) {
            e2.alpha = Math.abs(ratio)
        }
    }

    /**
     * All three fields are replaced together, so a call without a target clears any previous one.
     */
    fun setHeadVariation(type: HeadVariation, target: BaseActor? = null, countdown: Int = Int.MAX_VALUE) {
        this.headVariation = type
        this.targetActor = target
        this.headCountdown = countdown
    }

    /**
     * Default delay is RandomUtils.nextFloat(1.0f, 2.0f) for every head animation name; subclasses
     * can override it.
     */
    protected open fun getHeadDelay(headAnim: String): Float {
        return RandomUtils.nextFloat(1.0f, 2.0f)
    }

    /**
     * handSide 2 uses center_obj, only for hand 0; side 3 uses the slot from setItemAttachment;
     * any other side uses object_l or object_r. Those ordinary sides add 90° to the angle, and the
     * offset is rotated in place by the total, so a caller's Vector2 is changed. Example: offset
     * (10, 0), side 0, angle 0 → 90° → (≈0, 10). Attaching both hands with side 0 sets handState
     * 2.
     */
    fun attachItemToHand(
        handIndex: Int, handSide: Int, itemName: String, actor: BaseActor?, mass: Float,
        sx: Float, offset: Vector2 = Vector2(0f),
        startOffset: Vector2 = Vector2(0f), delay: Float = 0f, angle: Float = 0f
    ) {
        val fixedSlot = when (handSide) {
            2 -> if (handIndex == 0) "center_obj" else ""
            3 -> itemSlot ?: throw IllegalStateException("Required value was null.")
            else -> if (handIndex == 0) "object_l" else "object_r"
        }
        val fixedBone = when (handSide) {
            2 -> if (handIndex == 0) "center_obj" else ""
            3 -> itemBone ?: throw IllegalStateException("Required value was null.")
            else -> if (handIndex == 0) "object_l" else "object_r"
        }
        val totalAngle = angle + if (handSide != 2 && handSide != 3) 90f else 0f
        val sin = Math.sin((totalAngle * 0.017453292f).toDouble()).toFloat()
        val cosy = Math.cos((totalAngle * 0.017453292f).toDouble()).toFloat()
        val x1 = offset.coords()[0] * cosy - offset.coords()[1] * sin
        val y1 = offset.coords()[0] * sin + offset.coords()[1] * cosy
        offset.coords()[0] = x1
        offset.coords()[1] = y1

        if (DebugFlags.enabled && logging) {
            p("===${this.actor.name}.attachItemToHand(slot=$fixedSlot bone=$fixedBone item=$itemName angle=$totalAngle)")
        }

        if (actor != null) {
            // A non-null actor must be a SpineLandscapeActor, or check throws
            // IllegalStateException.
            check(actor is SpineLandscapeActor)
            attachActorToSlot(fixedSlot, fixedBone, mass, sx, totalAngle, startOffset.coords()[0], startOffset.coords()[1], offset.coords()[0], offset.coords()[1], delay, true, actor)
        } else {
            registerAttachment(fixedSlot, fixedBone, mass, sx, totalAngle, startOffset.coords()[0], startOffset.coords()[1], offset.coords()[0], offset.coords()[1], delay, true, itemName)
        }

        handVisible[handIndex] = true
        if (handSide == 0 && handVisible[0] && handVisible[1]) {
            handState = 2
        } else {
            handState = handSide
        }
    }

    /**
     * attachItem, attachHandItem, attachItemToHand2 and animateItem each forward every argument
     * unchanged to attachItemToHand.
     */
    fun attachItem(
        handIndex: Int, handSide: Int, itemName: String, actor: BaseActor?, mass: Float,
        sx: Float, offset: Vector2 = Vector2(0f),
        startOffset: Vector2 = Vector2(0f), delay: Float = 0f, angle: Float = 0f
    ) = attachItemToHand(handIndex, handSide, itemName, actor, mass, sx, offset, startOffset, delay, angle)

    fun attachHandItem(
        handIndex: Int, handSide: Int, itemName: String, actor: BaseActor?, mass: Float,
        sx: Float, offset: Vector2 = Vector2(0f),
        startOffset: Vector2 = Vector2(0f), delay: Float = 0f, angle: Float = 0f
    ) = attachItemToHand(handIndex, handSide, itemName, actor, mass, sx, offset, startOffset, delay, angle)

    fun attachItemToHand2(
        handIndex: Int, handSide: Int, itemName: String, actor: BaseActor?, mass: Float,
        sx: Float, offset: Vector2 = Vector2(0f),
        startOffset: Vector2 = Vector2(0f), delay: Float = 0f, angle: Float = 0f
    ) = attachItemToHand(handIndex, handSide, itemName, actor, mass, sx, offset, startOffset, delay, angle)

    fun animateItem(
        handIndex: Int, handSide: Int, itemName: String, actor: BaseActor?, mass: Float,
        sx: Float, offset: Vector2 = Vector2(0f),
        startOffset: Vector2 = Vector2(0f), delay: Float = 0f, angle: Float = 0f
    ) = attachItemToHand(handIndex, handSide, itemName, actor, mass, sx, offset, startOffset, delay, angle)

    /**
     * Same as setHeadVariation.
     */
    fun lookAt(type: HeadVariation, target: BaseActor? = null, countdown: Int = Int.MAX_VALUE) =
        setHeadVariation(type, target, countdown)

    /**
     * handVisible entries are set by attachItemToHand and cleared only by detachItem.
     */
    protected fun hasHandItems(): Boolean {
        return this.handVisible[0] || this.handVisible[1]
    }

    /**
     * Must run before attachItemToHand is called with handSide 3.
     */
    protected fun setItemAttachment(slotName: String, boneName: String) {
        itemSlot = slotName
        itemBone = boneName
    }

    fun setItemSlot(slotName: String, boneName: String) = setItemAttachment(slotName, boneName)

    /** Whether the actor carries items (a bucket): the scenes that hand her one set it. */
    private var itemsOn = false

    /**
     * Only setItemsEnabled changes this flag; it starts false.
     */
    fun isItemsEnabled(): Boolean = itemsOn

    fun setItemsEnabled(value: Boolean) {
        itemsOn = value
    }

    /**
     * HomeInAction.start calls this once the actor faces direction 1.
     */
    abstract fun onHomeIn(withVariation: Boolean = false)

    /**
     * Returns the home-in animation for the given variant; its first value is the main animation name.
     */
    abstract fun getHomeInAnimation(variant: Int = 0): Pair<String, String>

    /**
     * Returns the home-out animation played on this actor and the animation name passed to the stage.
     */
    abstract fun getHomeOutAnimation(fromRight: Boolean): Pair<String, String>

    /**
     * Recomputes the spine object's color transform for the actor's distance.
     */
    fun resetColorTransform() {
        // Starts with four 1s and four 0s, which computeColorTransform fills for the actor's
        // distanceMeters before it is applied to the spine object.
        val ct = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)
        landscape.getLightModel().computeColorTransform(ct, actor.distanceMeters)
        spineObject.setColorTransform(ct)
        spineObject.applyColorTransform()
    }

    /**
     * When this is false, both playAnimation and onUpdate stop head tracks 3 and 4.
     */
    protected open fun isHeadTrackable(baseAnim: String): Boolean {
        return !baseAnim.startsWith("rotation/") && !this.isTransitionAnim(baseAnim)
    }

    /**
     * Ends in ThinkingCommand when track 0 is empty or its animation completes. The completed
     * actor is hidden with pseudoZ set to NaN.
     */
    open inner class HomeInAction : Command() {
        override val description = "homeIn"

        override fun update3(dt: Float) {
            val trackEntry = this@HandHeadActor.tracks[0]
            if (trackEntry == null) {
                this@HandHeadActor.setStateByClass(ThinkingCommand::class)
            } else {
                val trackName = trackEntry.animationName
                val homeInMainAnim = getHomeInAnimation().first
                var trackTime = 0f
                // Track time counts only for home-in animations: the shared HandHeadAnimations
                // list or the subclass's main animation. Once it passes homeInThreshold, pseudoZ
                // is lifted above the floor.
                val checkHomeIn = (HandHeadAnimations.homeIn() + homeInMainAnim).contains(trackName)
                if (checkHomeIn) {
                    trackTime = trackEntry.trackTime
                }
                if (trackTime > this@HandHeadActor.homeInThreshold) {
                    this@HandHeadActor.actor.pseudoZ = (SeasonalLandscape.FLOOR_Y + 1f)
                }
                if (trackEntry.isComplete) {
                    this@HandHeadActor.setStateByClass(ThinkingCommand::class)
                    this@HandHeadActor.actor.pseudoZ = Float.NaN
                    this@HandHeadActor.actor.isVisible = false
                }
            }
        }

        /**
         * When not facing direction 1, the actor first flips via "walk/0", and onHomeIn runs after
         * the flip.
         */
        override fun start() {
            if (this@HandHeadActor.direction2 != 1) {
                this@HandHeadActor.setDirection(1)
                this@HandHeadActor.switchToWalk()
                this@HandHeadActor.flipAndThen(true, "walk/0") {
                    this@HandHeadActor.resetAnimationState()
                    this@HandHeadActor.onHomeIn()
                }
            } else {
                this@HandHeadActor.onHomeIn()
            }
        }
    }

    /**
     * A variant of 1 asks getHomeOutAnimation for the from-right animation and turns the actor
     * back to direction 1 when done.
     */
    inner class HomeOutAction(private val variant: Int) : Command() {
        override val description = "homeOut"

        override fun update3(dt: Float) {
            val trackEntry = this@HandHeadActor.tracks[0]
            if (trackEntry == null) {
                this@HandHeadActor.setStateByClass(ThinkingCommand::class)
            } else {
                if (trackEntry.trackTime > this@HandHeadActor.homeOutStart) {
                    this@HandHeadActor.actor.worldZ = SeasonalLandscape.HORIZON_Y
                    this@HandHeadActor.actor.pseudoZ = Float.NaN
                }

                // Finishes early by homeOutMargin: with a duration of 2.0 and a margin of 0.1, it
                // ends once trackTime passes 1.9.
                val trackDuration = trackEntry.trackDuration
                if (trackEntry.isComplete || trackEntry.trackTime > trackDuration - this@HandHeadActor.homeOutMargin) {
                    this@HandHeadActor.actor.worldZ = SeasonalLandscape.HORIZON_Y
                    if (variant == 1) {
                        this@HandHeadActor.setDirection(1)
                        this@HandHeadActor.resetAnimationState()
                    }
                    this@HandHeadActor.setStateByClass(ThinkingCommand::class)
                }
            }
        }

        /**
         * Places the actor, visible, at nav node 2's x on the horizon line, facing direction 2.
         * The door controller then plays the matching door animation and queues a looping "idle".
         */
        override fun start() {
            this@HandHeadActor.setDirection(2)
            this@HandHeadActor.resetAnimationState()
            val d = this@HandHeadActor.navGraph.node(2).position()
            this@HandHeadActor.actor.worldX = d.coords()[0]
            this@HandHeadActor.actor.worldZ = SeasonalLandscape.HORIZON_Y
            this@HandHeadActor.actor.pseudoZ = (SeasonalLandscape.FLOOR_Y + 1f)
            this@HandHeadActor.actor.isVisible = true
            val mainAnim = this@HandHeadActor.getHomeOutAnimation(variant == 1)
            this@HandHeadActor.playAnimation(0, mainAnim.first, false, false)
            this@HandHeadActor.stage2.doorController.runAnimation(mainAnim.second, this@HandHeadActor.baseSpeed)
            this@HandHeadActor.stage2.doorController.queueAnimation("idle", this@HandHeadActor.baseSpeed, true)
        }
    }

    /**
     * Variant 1 faces direction 2 and any other value faces 1; update3 does nothing, so the
     * command ends only through the setStateByClass calls in start.
     */
    inner class TurnAction(private val variant: Int) : Command() {
        override val description = "turn"

        override fun update3(dt: Float) {
        }

        override fun start() {
            this@HandHeadActor.actor.isVisible = true
            val newDirection = if (variant == 1) 2 else 1
            if (this@HandHeadActor.direction2 != newDirection) {
                this@HandHeadActor.setDirection(newDirection)
                this@HandHeadActor.switchToWalk()
                this@HandHeadActor.flipAndThen(true, "walk/0") {
                    this@HandHeadActor.resetAnimationState()
                    // The switch to ThinkingCommand is posted to the main thread rather than run
                    // inside the flip callback.
                    this@HandHeadActor.landscape.getMainThread().post {
                        this@HandHeadActor.setStateByClass(ThinkingCommand::class)
                    }
                }
            } else {
                this@HandHeadActor.setStateByClass(ThinkingCommand::class)
            }
        }
    }
}
