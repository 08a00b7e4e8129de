/*
 * Drives a Spine-animated grandpa that carries an umbrella. The constructor tunes movement and
 * registers command classes for skin swaps, stretching and opening or closing the umbrella. Each
 * skin command sets a skin, resets the setup pose, applies a slot color transform and hands
 * control back to ThinkingCommand. Home-in and home-out each return an animation pair: the first
 * name plays on track 0, and the second goes to the door controller. In home-in mode 2, a separate
 * scene actor also plays an open-door scene, and onUpdate, onReset and the scene's completion
 * callback hide that actor again.
 */
package app.grandpa

import app.grandpa.GameController as VillageActorController
import action.Command
import action.ThinkingCommand
import actor2.SpineLandscapeActor
import app.actor.HandHeadActor
import app.animations.HandHeadAnimations
import rs.lib.mp.spine.SpineObject

/**
 * Actor for the grandpa with an umbrella.
 */
abstract class UmbrellaActor(
    id: String,
    private val controller: VillageActorController,
    actor: SpineLandscapeActor,
    kind: Int,
) : HandHeadActor(id, actor, kind) {

    /**
     * Returned by getBaseSpeed as this actor's base speed.
     */
    private val animationSpeed = 1.3f
    /**
     * Scene actor used only by the mode 2 home-in. It is loaded in onBeforeStart and is otherwise
     * kept hidden.
     */
    private val sceneActor = stage2.pigActor
    /**
     * Read only by getHomeOutAnimation and written only through setVariant. The initial 0 selects
     * the default home-out animation.
     */
    private var variant = 0

    init {
        actor.flipMode = 1
        setTurnLimit(50f)
        setWalkSpeedBase(2.2f)
        setRunSpeed(5f)

        setStepLength(54.687496f)
        setBlendIn(17.187498f)
        setBlendOut(10.937499f)
        homeOutMargin = 0.6f

        // Each factory builds a fresh inner command, so every instance reaches this actor's
        // skeleton, controller and tracks.
        cmdFactory.register(GrandpaSkelState::class) { GrandpaSkelState() }
        cmdFactory.register(SkinDefaultState::class) { SkinDefaultState() }
        cmdFactory.register(SkinNakedState::class) { SkinNakedState() }
        cmdFactory.register(SkinSportHeadbandState::class) { SkinSportHeadbandState() }
        cmdFactory.register(SkinSportHatState::class) { SkinSportHatState() }
        cmdFactory.register(StretchState::class) { StretchState() }
        cmdFactory.register(UmbrellaOpenState::class) { UmbrellaOpenState() }
        cmdFactory.register(UmbrellaCloseState::class) { UmbrellaCloseState() }
    }

    override fun getBaseSpeed(): Float = animationSpeed

    /**
     * Going into walk/0 from the get-out-of-water animation or from any home-out animation inserts
     * walk/start. For those two source cases, any other next name returns null without consulting
     * the parent. All other current names are delegated to the parent.
     */
    override fun buildTransitionAnims(cur: String, next: String): Array<String>? {

        if (cur == "swimming/get_out_of_water") {
            if (next == "walk/0") {
                return arrayOf("walk/start")
            }
        } else if (cur in HandHeadAnimations.homeOutAnims) {
            if (next == "walk/0") {
                return arrayOf("walk/start")
            }
        } else {
            return super.buildTransitionAnims(cur, next)
        }
        return null
    }

    /**
     * Only walk/start is slowed, to 0.75. Every other name keeps the parent's scale.
     */
    override fun getSpeedScale(i1: Int, name: String): Float {
        if (name == "walk/start") {
            return 0.75f
        }
        return super.getSpeedScale(i1, name)
    }

    fun getController(): VillageActorController = controller

    /**
     * onHomeIn uses the result as the home-in mode: 1 and 2 pick special scenes, and any other
     * value picks the plain home-in.
     */
    protected open fun getRandomVariant(): Int = lazyStateMachine.nextInt(3)

    protected fun playUmbrellaAnimation() {
        createSpineActor("umbrella", "animation", 1f)
    }

    override fun onBeforeStart() {
        super.onBeforeStart()
        sceneActor.loadAndRun(::ignoreActor2)
    }

    private fun ignoreActor2(landscapeActor: SpineLandscapeActor) {

    }

    /**
     * Modes 1 and 2 apply only with empty hands and only if the skeleton has the matching
     * animation. Otherwise the result is homeInAnims[1], or homeInAnims[2] if that is missing,
     * paired with open_home_in.
     */
    override fun getHomeInAnimation(mode: Int): Pair<String, String> {
        if (!hasHandItems()) {
            when (mode) {
                1 -> {
                    if (spineObject.state.hasAnimation(HandHeadAnimations.homeInAnims[0])) {
                        return Pair(HandHeadAnimations.homeInAnims[0], "open_home_in_scene")
                    }
                }

                2 -> {
                    if (
                        spineObject.state.hasAnimation(HandHeadAnimations.homeInAnims[5])
                    ) {
                        return Pair(HandHeadAnimations.homeInAnims[5], "open_scene_pig2")
                    }
                }
            }
        }
        val animName =
            if (spineObject.state.hasAnimation(HandHeadAnimations.homeInAnims[1])) {
                HandHeadAnimations.homeInAnims[1]
            }
            else {
                HandHeadAnimations.homeInAnims[2]
            }
        return Pair(animName, "open_home_in")
    }

    /**
     * Builds eight floats and applies them to every slot in colorSlots. Only the fourth value
     * varies: tinted gives [1,1,1,1,0,0,0,0], and untinted gives [1,1,1,0,0,0,0,0].
     */
    protected fun applyColorTransform2(tinted: Boolean) {
        val colorTransform = floatArrayOf(
            1f,
            1f,
            1f,
            if (tinted) 1f else 0f,
            0f,
            0f,
            0f,
            0f,
        )
        for (item in HandHeadAnimations.colorSlots) {
            spineObject.setSlotColorTransform(item, colorTransform)
        }
    }

    fun setVariant(value: Int) {
        variant = value
    }

    /**
     * Example: variant 2 picks homeOutAnims[1]. If the skeleton lacks it, the name becomes
     * home_out, which matches neither the happy nor the sad case, so the door name is
     * open_home_out. A door name the door controller lacks also falls back to open_home_out.
     */
    override fun getHomeOutAnimation(flag: Boolean): Pair<String, String> {
        var animName = when (variant) {
            1 -> HandHeadAnimations.homeOutAnims[0]
            2 -> HandHeadAnimations.homeOutAnims[1]
            else -> HandHeadAnimations.homeOutAnims[2]
        }
        if (!spineObject.state.hasAnimation(animName)) {
            animName = "home_out"
        }
        val animName2 = if (animName == HandHeadAnimations.homeOutAnims[0]) {
            "open_home_out_happy"
        } else if (animName == HandHeadAnimations.homeOutAnims[1]) {
            "open_home_out_sad"
        } else {
            "open_home_out"
        }
        val animName3 =
            if (stage2.doorController.hasAnimation2(animName2)) animName2 else "open_home_out"
        return Pair(animName, animName3)
    }

    inner class UmbrellaOpenState : action.Command() {

        override val description: String = "umbrellaOpen"

        /**
         * Waits on track 0 and passes a callback that runs openUmbrellaTween. That call animates
         * the umbrella item with the values 0 and 0.93.
         */
        override fun update3(progress: Float) {
            waitForTrack(0, progress) { openUmbrellaTween(this@UmbrellaActor) }
        }

        override fun start() {
            landscapeActor.setVisible(true)
            playTrack(0, "umbrella/start_left", false)
        }

        private fun openUmbrellaTween(k: UmbrellaActor) {
            k.animateItem(0, 0, "umbrella", null, 0f, 0.93f)
        }
    }

    inner class UmbrellaCloseState : action.Command() {

        override val description: String = "umbrellaClose"

        override fun update3(progress: Float) {
            waitForTrack(0, progress)
        }

        override fun start() {
            landscapeActor.setVisible(true)
            // The umbrella is detached before the closing animation starts. getBlendDuration gives
            // umbrella/end_left a zero blend, so it cuts in directly.
            detachItem("umbrella")
            playTrack(0, "umbrella/end_left", false)
        }
    }

    inner class StretchState : action.Command() {

        override val description: String = "stretch"

        override fun update3(progress: Float) {
            waitForTrack(0, progress)
        }

        override fun start() {
            landscapeActor.setVisible(true)
            playTrack(0, "stretch", false)
        }
    }

    /**
     * Holding hand items forces mode 0, which skips both special scenes. The thresholds are 3.0
     * for mode 1, 286/30 (about 9.53) for mode 2 and 1.0 otherwise.
     */
    override fun onHomeIn(entering: Boolean) {
        setDirection(1)

        resetAnimationState()

        val mode = if (hasHandItems()) 0 else getRandomVariant()

        val pair = getHomeInAnimation(mode)
        val threshold = when (mode) {
            1 -> 3.0f
            2 -> 286 / 30.0f
            else -> 1.0f
        }
        homeInThreshold = threshold

        // Track 0 and the door animation are paired in pendingTracks only when both calls return a
        // track.
        val firstTrack = playTrack(0, pair.first, false, entering)
        val secondTrack = stage2.doorController.playAnimation(pair.second, baseSpeed)
        if (firstTrack != null && secondTrack != null) {
            pendingTracks.add(Pair(firstTrack, secondTrack))
        }
        // Every mode except 2 ends here, with the door set to loop idle.
        if (mode != 2) {
            stage2.doorController.playAnimation("idle", 1.0F, true)
            return
        }
        // The pig opens the door in a separate scene actor placed at the grandpa.
        sceneActor.setVisible(true)
        sceneActor.setDirection(2)
        sceneActor.setFlipX(false)
        sceneActor.setWorldX(landscapeActor.getWorldX())
        sceneActor.setWorldY(landscapeActor.getWorldY())
        // Throws IllegalStateException when the door controller has no door actor. Otherwise the
        // scene's Z is set one above the door's Z.
        sceneActor.setWorldZ((stage2.doorController.doorActor ?: throw IllegalStateException("Required value was null.")).getWorldZ() + 1.0F)
        spine.setPlaying(true)
        val pigIndex: Int = lazyStateMachine.nextInt(3, 6)
        // The delay is 120*1000/30, which is 4000. The file name embeds the random index drawn
        // just above.
        scheduleSound(120 * 1000L / 30L, "pig$pigIndex.ogg")
        val animNames = listOf("scene/open_door", "scene/open_door2")
        // Picks one of the two scene animations at random. Its completion callback hides the scene
        // actor, and it is paired with track 0 when track 0 exists.
        val animation = spine.setAnimation(0, animNames.random(), false, true)
        animation.setTimeScale(baseSpeed)
        animation.runOnComplete {
            sceneActor.setVisible(false)
        }
        if (firstTrack != null) {
            pendingTracks.add(Pair(firstTrack, animation))
        }
        // Updates the scene spine with a zero delta right after the animation is set, before the
        // door switches to idle.
        spine.update(0.0F)
        stage2.doorController.playAnimation("idle", 1.0F, true)
    }

    /**
     * Hides the scene and drops the umbrella, so a reset during the door scene or while holding
     * the umbrella leaves neither behind.
     */
    protected override fun onReset() {
        super.onReset()
        sceneActor.setVisible(false)
        detachItem("umbrella")
    }

    /**
     * Runs only during HomeInAction. A missing track 0 hides the scene and switches to
     * ThinkingCommand, while a completed track only hides the scene.
     */
    protected override fun onUpdate(l: Long) {
        super.onUpdate(l)
        if (currentCmdType == HandHeadActor.HomeInAction::class) {
            val it = tracks[0]
            if (it == null) {
                sceneActor.setVisible(false)
                setStateByClass(ThinkingCommand::class)
            } else if (it.isComplete()) {
                sceneActor.setVisible(false)
            }
        }
    }

    protected override fun getBlendDuration(cur: String, next: String): Float {
        if (next == "umbrella/end_left") {
            return 0.0f
        }

        return super.getBlendDuration(cur, next)
    }

    /**
     * The plain walk and run animations, the home-out animations, the umbrella animations,
     * joy_jump and stretch all give rotation/0 only when mirrored. walk/from_45 gives
     * rotation/from_45 only when not mirrored. Any other name goes to the parent.
     */
    protected override fun resolveRotationAnim(walkAnim: String, mirrored: Boolean): String? {
        if (walkAnim != "walk/0" && walkAnim != "walk/45" && walkAnim != "run/run" && walkAnim !in HandHeadAnimations.homeOutAnims
        ) {
            if (walkAnim == "umbrella/start_left" || walkAnim == "umbrella/end_left" || walkAnim == "joy/joy_jump" || walkAnim == "stretch") {
                if (mirrored) {
                    return "rotation/0"
                }

                return null
            } else if (walkAnim == "walk/from_45") {
                if (!mirrored) return "rotation/from_45"

                return null
            } else return super.resolveRotationAnim(walkAnim, mirrored)
        }
        if (mirrored) {
            return "rotation/0"
        }
        return null
    }

    /**
     * Read from the scene actor on each access.
     */
    private val spine: SpineObject
        get() = sceneActor.spine

    inner class GrandpaSkelState : action.Command() {

        override val description: String = "skelMan"

        /**
         * Clears the stored name for track 0, swaps the skeleton file, refreshes the turn flags
         * and returns to ThinkingCommand.
         */
        override fun start() {
            trackAnimNames[0] = ""
            spineObject.setSkeleton("grandpa.skel")
            updateTurnFlags()
            setStateByClass(ThinkingCommand::class)
        }
    }

    inner class SkinDefaultState : action.Command() {

        override val description: String = "skinDefault"

        override fun start() {
            // The skin is named after the controller's season. Skin names containing winter get
            // the tinted transform.
            val skinName = controller.getSeason()
            spineObject.skeleton.skin = skinName
            spineObject.skeleton.setToSetupPose()
            applyColorTransform2(skinName.contains("winter"))
            setStateByClass(ThinkingCommand::class)
        }
    }

    inner class SkinNakedState : action.Command() {

        override val description: String = "skinNaked"

        override fun start() {
            // Picks one of three skins at random, always untinted.
            val list = listOf("naked_flowers", "naked_gray", "naked_strip")
            spineObject.skeleton.skin = list.random()
            val spine = spineObject.skeleton
            spine.setToSetupPose()
            applyColorTransform2(false)
            setStateByClass(ThinkingCommand::class)
        }
    }

    inner class SkinSportHatState : action.Command() {
        override val description: String = "skinSportHat"

        override fun start() {
            // Both sport skins, this one and the headband one, apply the tinted transform.
            spineObject.skeleton.skin = "sport2"
            val spine = spineObject.skeleton
            spine.setToSetupPose()
            applyColorTransform2(true)
            setStateByClass(ThinkingCommand::class)
        }
    }

    inner class SkinSportHeadbandState : action.Command() {

        override val description: String = "skinSportHeadband"

        override fun start() {
            spineObject.skeleton.skin = "sport"
            val spine = spineObject.skeleton
            spine.setToSetupPose()
            applyColorTransform2(true)
            setStateByClass(ThinkingCommand::class)
        }
    }

    companion object
}
