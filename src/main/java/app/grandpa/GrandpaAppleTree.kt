/*
 * Drives a grandpa actor who walks out to an apple tree, kicks and shakes it, and in summer
 * collects apples before going home. onStarted queues a random run of TreeAction and
 * MegaShakeAction commands that depend on the season. Each command plays a grandpa animation on
 * track 0, plays a matching reaction on the "tree_spn" child, and can also show and animate the
 * extra "tree_add" actor. A "rain" event or onInit replaces the queue with a walk back home. The
 * extra actor is created in onBeforeStart, and every command after that depends on it.
 */
package app.grandpa

import app.grandpa.GameController as VillageActorController
import action.Command
import action.EndAction
import action.RouteToNodeAction
import action.WaitDoorAction
import actor2.SpineLandscapeActor
import color.ColorUtil
import event.EventDispatcher
import math.BoneTransform
import app.math.Vector2
import mood.Mood
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import app.actor.HandHeadActor.HomeInAction
import app.actor.HandHeadActor.HomeOutAction
import kotlin.math.exp

class GrandpaAppleTree(
    controller: VillageActorController,
    actor: SpineLandscapeActor,
    private val mood: Mood,
    index: Int = 0
) : UmbrellaActor("grandpa_apple_tree", controller, actor, index), EventDispatcher.EventListener<Any> {

    /**
     * Set only by onInit; while true, onUpdate lowers the alpha of the extra tree spine on every
     * frame.
     */
    private var fading: Boolean = false

    /**
     * Created in onBeforeStart and null before that, so every use goes through a safe call;
     * positioned by the commands and hidden in onDeactivate.
     */
    private var treeAdd: SpineLandscapeActor? = null
    /**
     * Grandpa animations selected by TreeAction's index after mapIndex; indices 5 and 6 are the
     * winter swaps, and getSpeedScale, resolveRotationAnim and getBlendDuration all check names
     * against this array.
     */
    private val actionAnims: Array<String> = arrayOf(
        "mini_scene/kick_the_apple_tree",
        "apple/shake_apple_tree",
        "apple/shake_apple_tree_mega",
        "apple/juggle apples",
        "mini_scene/look_in_the_sky",
        "mini_scene/kick_the_winter_tree",
        "mini_scene/shake_winter_tree_mega",
        "apple/collection",
        "apple/eat"
    )
    /**
     * Tree reactions chosen by mapShakeTrack or by MegaShakeAction; index 8 is the looping idle
     * that each command restores once both track 0 animations finish.
     */
    private val treeAnims: Array<String> = arrayOf(
        "kick_apple_tree",
        "shake_apple_tree",
        "shake_apple_tree_mega",
        "shake_apple_tree_mega2",
        "kick_autumn_tree",
        "shake_autumn_tree_mega",
        "kick_winter_tree",
        "shake_winter_tree_mega",
        "idle"
    )
    /**
     * Animations for the extra tree actor, indexed by mapStartTrack's result (0, 1 or 2).
     */
    private val shakeAnims: Array<String> = arrayOf(
        "kick_winter_tree",
        "shake_autumn_tree_mega",
        "shake_winter_tree_mega"
    )
    /**
     * Only in these seasons do rolls of 0 give a plain shake and the collect-then-juggle-or-eat
     * ending get queued.
     */
    private val fruitSeasons: List<String> = listOf("summer")
    /**
     * Computed once at construction, so a later change to baseSpeed does not affect it;
     * getSpeedScale returns it for every action animation.
     */
    private var durationScale: Float = 1.0f / this.baseSpeed

    init {
        // The factory reads the first queued argument as the TreeAction index, so
        // addAction(TreeAction::class, n) must pass an Int.
        cmdFactory.register(TreeAction::class) { TreeAction(it[0] as Int) }
        cmdFactory.register(MegaShakeAction::class) { MegaShakeAction() }
    }

    override fun getSpeedScale(trackIndex: Int, name: String): Float {
        return if (actionAnims.contains(name))
            durationScale
        else
            super.getSpeedScale(trackIndex, name)
    }

    override fun onBeforeStart() {
        super.onBeforeStart()
        playUmbrellaAnimation()
        // The extra actor starts on the winter mega shake animation and stays in use until
        // onDeactivate hides its spine.
        treeAdd = addChildActor("tree_add", shakeAnims[2], 1.0f)
    }

    /**
     * Action animations skip the normal rotation choice: a fine turn uses "rotation/0" and any
     * other turn gets no rotation animation.
     */
    override fun resolveRotationAnim(walkAnim: String, fine: Boolean): String? {
        return if (actionAnims.contains(walkAnim)) {
            if (fine) "rotation/0" else null
        } else {
            super.resolveRotationAnim(walkAnim, fine)
        }
    }

    /**
     * Switching to juggling or eating cuts in at once with no blend; every other switch uses the
     * inherited duration.
     */
    override fun getBlendDuration(cur: String, next: String): Float {
        return if (next == actionAnims[3] || next == actionAnims[8])
            0.0f
        else
            super.getBlendDuration(cur, next)
    }

    override fun onDeactivate() {
        super.onDeactivate()
        // Stops rain handling once the actor is no longer active, matching the addListener call at
        // the end of onStarted.
        eventQueue.removeListener(this)
        val tree = getTreeAddSpine()
        if (tree != null) {
            tree.setVisible(false)
        }
    }

    override fun onStarted() {
        addAction(GrandpaSkelState::class)
        addAction(SkinDefaultState::class)
        // With flag 1 the actor is placed directly at node 8 and begins by looking at the sky,
        // with no walk from the door.
        if (hasFlag(1)) {
            val node = navGraph.getNode(8)
            val point = node.getPosition()
            actor.setWorldX(point.getValues()[0])
            actor.setWorldZ(point.getValues()[1])
            addAction(TreeAction::class, 4)
        } else {
            addAction(WaitDoorAction::class)
            addAction(HomeOutAction::class, 0)
            // Stretching is queued only when the mood is cheerful and the hands are empty.
            if (mood.isCheerful() && !hasHandItems()) {
                addAction(StretchState::class)
            }
            addAction(RouteToNodeAction::class, 8)
        }
        // The range 0..n is inclusive, so this runs one more time than the drawn value; each pass
        // queues a kick and sometimes a look at the sky.
        for (index in 0..lazyStateMachine.nextInt(1, 4)) {
            addAction(TreeAction::class, 0)
            if (lazyStateMachine.nextBoolean()) {
                addAction(TreeAction::class, 4)
            }
        }
        if (landscape.context.model.season.id == "winter") {
            // Applies createColorTransform(0.0f) to both apple slots, as the spring and naked
            // branch does too.
            treeSpine.setSlotColorTransform("apple_1", ColorUtil.createColorTransform(0.0f))
            treeSpine.setSlotColorTransform("apple_2", ColorUtil.createColorTransform(0.0f))
            // Winter queues a number of plain shakes, then one mega shake, which mapIndex and
            // mapShakeTrack turn into the winter variants.
            for (index in 0..lazyStateMachine.nextInt(1, 4)) {
                addAction(TreeAction::class, 1)
            }
            addAction(TreeAction::class, 2)
        } else if (listOf("spring", "naked").contains(landscape.context.model.season.id)) {
            treeSpine.setSlotColorTransform("apple_1", ColorUtil.createColorTransform(0.0f))
            treeSpine.setSlotColorTransform("apple_2", ColorUtil.createColorTransform(0.0f))
        } else {
            for (index in 0..lazyStateMachine.nextInt(3, 7)) {
                val roll = lazyStateMachine.nextInt(3)
                // A roll of 0 stays 0 only in a fruit season; otherwise it becomes 1. For example,
                // in autumn roll 0 gives action 1, which queues TreeAction(2) rather than
                // TreeAction(1).
                val action = if (roll != 0 || landscape.context.model.season.id in fruitSeasons) roll else 1
                when (action) {
                    0 -> addAction(TreeAction::class, 1)
                    1 -> addAction(TreeAction::class, 2)
                    2 -> addAction(MegaShakeAction::class)
                }
            }
            // The fruit season ends with collection (index 7), followed by juggling (3) or eating
            // (8) on a coin flip.
            if (landscape.context.model.season.id in fruitSeasons) {
                addAction(TreeAction::class, 7)
                if (lazyStateMachine.nextBoolean()) {
                    addAction(TreeAction::class, 3)
                } else {
                    addAction(TreeAction::class, 8)
                }
            }
        }
        // The "tree_shake" event is sent after the whole queue is built and before the inherited
        // start logic runs.
        eventQueue.dispatch(EventDispatcher.Event("tree_shake", this, 0, true, false))
        super.onStarted()
        // The rain listener is added last, so a rain event only replaces a queue that is already
        // complete.
        eventQueue.addListener("rain", this    )
    }

    override fun onUpdate(deltaMs: Long) {
        super.onUpdate(deltaMs)
        val deltaS = deltaMs / 1000.0f
        val tree = getTreeAddSpine()
        if (fading && tree != null) {
            // No clamp is applied here; alpha drops by deltaS/12 per frame, so a 16 ms frame takes
            // off about 0.0013, and a fade from 1 to 0 takes 12 seconds.
            tree.setAlpha(tree.getAlpha() - deltaS / 12.0f)
        }
    }

    override fun onEvent(event: Any) {
        // Every event is cast to EventDispatcher.Event before its name is checked.
        onRainEvent(event as EventDispatcher.Event )
    }

    fun onRainEvent(event: EventDispatcher.Event) {
        if (event.name == "rain") {
            // If the actor is already entering home or ending, the rain event is ignored, so it
            // can't restart the trip home.
            if (getCurrentCmdType() in listOf(HomeInAction::class, EndAction::class)) {
                return
            }
            // Drops the remaining tree actions, then opens the umbrella, walks to node 2, closes
            // the umbrella, goes in and ends.
            cancelActions()
            addAction(UmbrellaOpenState::class)
            addAction(RouteToNodeAction::class, 2)
            addAction(UmbrellaCloseState::class)
            addAction(WaitDoorAction::class)
            addAction(HomeInAction::class)
            addAction(EndAction::class)
        }
    }

    override fun onInit() {
        // Besides queuing the walk home, this starts the fade of the extra tree actor.
        fading = true
        addAction(RouteToNodeAction::class, 2)
        addAction(WaitDoorAction::class)
        addAction(HomeInAction::class)
        addAction(EndAction::class)
    }

    // Swaps in the winter variants of the kick and mega shake animations
    private fun mapIndex(index: Int): Int {
        // Only 0 and 2 change, and only in winter; for example, index 2 in winter becomes 6,
        // "mini_scene/shake_winter_tree_mega".
        var mapped = index
        if (mapped != 0) {
            if (mapped == 2) {
                if (landscape.context.model.season.id == "winter") {
                    mapped = 6
                }
            }
        } else if (landscape.context.model.season.id == "winter") {
            mapped = 5
        }
        return mapped
    }

    /**
     * Each access looks up the "tree_spn" child again and casts it, so that child must exist in
     * the container.
     */
    private val treeSpine: SpineObject
        get() = findTreeActor().spine

    private fun findTreeActor(): SpineLandscapeActor {
        return container.getChildByName("tree_spn") as SpineLandscapeActor
    }

    private fun getTreeAddSpine(): SpineObject? {
        return treeAdd?.spine
    }

    // Index into shakeAnims for the extra tree actor, or -1 when it stays hidden
    private fun mapStartTrack(index: Int): Int {
        // Indices 0 and 1 use the winter kick only in winter; indices 2 and 3 use the autumn or
        // winter mega shake. Every other case returns -1, including index 2 in summer.
        var track = -1
        if (index == 0) {
            if (landscape.context.model.season.id == "winter") {
                track = 0
            }
        } else if (index == 1) {
            if (landscape.context.model.season.id == "winter") {
                track = 0
            }
        } else if (2 <= index && index < 4) {
            val season = landscape.context.model.season.id
            if (season == "autumn") {
                track = 1
            } else if (season == "winter") {
                track = 2
            }
        }
        return track
    }

    // Index into treeAnims for the tree's reaction to the given action
    private fun mapShakeTrack(index: Int): Int {
        // For index 0, autumn gives "kick_autumn_tree" (4) and winter gives "kick_winter_tree"
        // (6). Index 1, like any index outside 0 and 2 to 3, maps to itself, so it uses
        // "shake_apple_tree" in every season.
        var track = index
        if (index == 0) {
            val season = landscape.context.model.season.id
            if (season == "autumn") {
                track = 4
            } else if (season == "winter") {
                track = 6
            }
        } else if (2 <= index && index < 4) {
            val season = landscape.context.model.season.id
            if (season == "autumn") {
                track = 5
            } else if (season == "winter") {
                track = 7
            }
        }
        return track
    }

    inner class TreeAction(private val index: Int) : Command() {

        /**
         * Used as the command description; for example, index 7 gives "action(7)".
         */
        private val mLabel = "action($index)"

        override val description: String get() {
            return mLabel
        }

        override fun update3(deltaSec: Float) {
            val node = navGraph.getNode(8)
            val point = node.getPosition()
            val actor = this@GrandpaAppleTree.actor

            // Eases the actor toward node 8 in a way that does not depend on frame rate. With
            // deltaSec 0.5 the factor is e^-1 ≈ 0.37, so about 63% of the remaining gap closes.
            val progress = exp(-2.0f * deltaSec)

            actor.setWorldX(point.getValues()[0] + (actor.getWorldX() - point.getValues()[0]) * progress)
            actor.setWorldZ(point.getValues()[1] + (actor.getWorldZ() - point.getValues()[1]) * progress)
            val velocity = getVelocity()
            val swaySnap = 0.7f
            // Cuts each velocity component to 70% on every update, so leftover motion dies away.
            setVelocity(BoneTransform(velocity.getComponents()[0] * swaySnap,   velocity.getComponents()[1] * swaySnap,   velocity.getComponents()[2] * swaySnap))
            // The command ends only when the grandpa's track 0 and the tree's track 0 are each
            // either empty or complete; the tree is then set to loop "idle".
            moveUntilPredicate(deltaSec) {
                val mainTrack = getTracks()[0]
                val info = treeSpine.getState().getCurrent(0)
                if (!(mainTrack != null && !mainTrack.isComplete() || info != null && !info.isComplete())) {
                    treeSpine.setAnimation(0, treeAnims[8], true, false)
                    true
                } else {
                    false
                }
            }
            treeAdd?.setWorldX(actor.getWorldX())
            treeAdd?.setWorldY(actor.getWorldY())
            // Keeps the extra tree actor at the grandpa's position with a Z offset of one unit
            // lower, and updates it on every frame.
            treeAdd?.setWorldZ(actor.getWorldZ() - 1.0f)
        }

        override fun start() {
            val velocity = getVelocity()
            val direction = Vector2(0.0f)
            // Copies the components of Vector2(0.0f) into velocity x and z before the action
            // starts; y is left unchanged.
            velocity.getComponents()[0] = direction.getValues()[0]
            velocity.getComponents()[2] = direction.getValues()[2 - 1]

            val track = mapIndex(index)
            // Plays the season-mapped grandpa animation once. Tracks 0 and 5 get the kick sound, 1
            // gets the shake sound, and 2 gets the second shake sound; other tracks, including
            // winter's 6, get no listener.
            val anim = startAnimation(0, actionAnims[track], false)
            when (track) {
                0, 5 -> if (anim != null) { anim.setListener { state, trackIndex, entry, event-> kickSoundListener (state, trackIndex, entry, event) } }
                1 ->    if (anim != null) { anim.setListener { state, trackIndex, entry, event-> treeShakeSoundListener (state, trackIndex, entry, event) } }
                2 ->    if (anim != null) { anim.setListener { state, trackIndex, entry, event-> treeShake2SoundListener (state, trackIndex, entry, event) } }
            }
            // Only indices 0 to 2 make the tree react; juggling, looking at the sky, collection
            // and eating leave the tree animation as it is.
            if (index < 3) {
                val shake = mapShakeTrack(index)
                val entry = treeSpine.setAnimation(0, treeAnims[shake], false, false)
                // A sound listener is attached to the tree's reaction as well as to the grandpa
                // animation.
                entry.setListener { state, trackIndex, entry, event-> kick2SoundListener (state, trackIndex, entry, event) }
                val startTrack = mapStartTrack(index)
                if (startTrack >= 0) {
                    // The extra actor is shown and scaled to match only when mapStartTrack finds a
                    // variant; otherwise it keeps whatever visibility it had.
                    treeAdd?.setVisible(true)
                    treeAdd?.setScale(actor.getScale())
                    getTreeAddSpine()?.setAnimation(0, shakeAnims[startTrack], false, false)
                }
            }
        }

        /**
         * Plays its sound only for a "snd" event whose reported track is 5; the other three
         * listeners use the same check.
         */
        private fun kickSoundListener(state: SpineAnimationState, track: Int, entry: SpineTrackEntry, eventName: String) {
            if (track == 5 && eventName == "snd") {
                playSound(createSound("kick.ogg"))
            }
        }

        private fun treeShakeSoundListener(state: SpineAnimationState, track: Int, entry: SpineTrackEntry, eventName: String) {
            if (track == 5 && eventName == "snd") {
                playSound(createSound("treeshake.ogg"))
            }
        }

        private fun treeShake2SoundListener(state: SpineAnimationState, track: Int, entry: SpineTrackEntry, eventName: String) {
            if (track == 5 && eventName == "snd") {
                playSound(createSound("treeshake2.ogg"))
            }
        }

        private fun kick2SoundListener(state: SpineAnimationState, track: Int, entry: SpineTrackEntry, eventName: String) {
            if (track == 5 && eventName == "snd") {
                playSound(createSound("kick2.ogg"))
            }
        }

    }

    inner class MegaShakeAction : Command() {

        /**
         * Fixed description; the class is registered with no arguments, so it takes no index.
         */
        private val mLabel = "shakeMega2"

        override val description: String get() {
            return mLabel
        }

        override fun update3(deltaSec : Float) {
            val node = navGraph.getNode(8)
            val point = node.getPosition()
            val actor = this@GrandpaAppleTree.actor

            val progress = exp(-2.0f * deltaSec)

            actor.setWorldX(point.getValues()[0] + (actor.getWorldX() - point.getValues()[0]) * progress)
            actor.setWorldZ(point.getValues()[1] + (actor.getWorldZ() - point.getValues()[1]) * progress)
            val velocity = getVelocity()
            val swaySnap = 0.7f
            setVelocity(BoneTransform(velocity.getComponents()[0] * swaySnap,   velocity.getComponents()[1] * swaySnap,   velocity.getComponents()[2] * swaySnap))
            moveUntilPredicate(deltaSec) {
                val mainTrack = getTracks()[0]
                val info = treeSpine.getState().getCurrent(0)
                if (!(mainTrack != null && !mainTrack.isComplete() || info != null && !info.isComplete())) {
                    treeSpine.setAnimation(0, treeAnims[8], true, false)
                    true
                } else {
                    false
                }
            }
            treeAdd?.setWorldX(actor.getWorldX())
            treeAdd?.setWorldY(actor.getWorldY())
            treeAdd?.setWorldZ(actor.getWorldZ() - 1.0f)
        }

        override fun start() {
            val velocity = getVelocity()
            val direction = Vector2(0.0f)
            velocity.getComponents()[0] = direction.getValues()[0]
            velocity.getComponents()[2] = direction.getValues()[1]
            // Uses the same grandpa animation as TreeAction(2): "apple/shake_apple_tree_mega", or
            // the winter mega shake in winter.
            val shakeTrack = mapIndex(2)
            val shakeAnimation = startAnimation(0, actionAnims[shakeTrack], false)
            shakeAnimation?.setListener { state, track, entry, event -> shakeMegaSoundListener(state, track, entry, event) }

            // Selects a stronger tree reaction than TreeAction(2) outside autumn and winter:
            // "shake_apple_tree_mega2" (3) instead of "shake_apple_tree_mega" (2).
            val kickAnim = landscape.context.model.season.id.let {
                when (it) {
                    "autumn" -> 5
                    "winter" -> 7
                    else -> 3
                }
            }
            val idleAnimation = treeSpine.setAnimation(0, treeAnims[kickAnim], false, false)
            idleAnimation.setListener { state, track, entry, event -> kickSoundListener2(state, track, entry, event) }

            // mapStartTrack(2) shows the extra actor only in autumn (1) and winter (2); in summer
            // it returns -1 and the extra actor is not touched.
            val startTrack = mapStartTrack(2)
            if (startTrack >= 0) {
                treeAdd?.setVisible(true)
                treeAdd?.setScale(actor.getScale())
                getTreeAddSpine()?.setAnimation(0, shakeAnims[startTrack], false, false)
            }
        }

       private fun shakeMegaSoundListener(state: SpineAnimationState, track: Int, entry: SpineTrackEntry, eventName: String) {
           if (track == 5 && eventName == "snd") {
               playSound(createSound("treeshake2.ogg"))
            }
        }

        private fun kickSoundListener2(state: SpineAnimationState, track: Int, entry: SpineTrackEntry, eventName: String) {
            if (track == 5 && eventName == "snd") {
                playSound(createSound("kick2.ogg"))
            }
        }
    }

}
