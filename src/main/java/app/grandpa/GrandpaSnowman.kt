/*
 * Has grandpa build a snowman in the village or, when a snowman is already present, finish at
 * once. Setup loads a hidden snowman skeleton, and onStart finds or reuses it before queueing the
 * walk out, the building steps, the route home and the end. ActionStep drives grandpa and the
 * snowman together, one track-0 animation per step. From step 2 onward, each finished step marks
 * the snowman as built, hands it to the stage and stores a build timestamp in the landscape's
 * custom JSON.
 */
package app.grandpa

import app.grandpa.GameController as VillageActorController
import action.Command
import action.EndAction
import action.MoveCommand
import action.RouteToNodeAction
import action.SetOffsetCommand
import action.ThinkingCommand
import action.WaitDoorAction
import app.actor.HandHeadActor
import app.json.upload.JsonHelper
import actor2.SpineLandscapeActor
import random.RandomUtils
import mood.Mood
import app.math.Vector2
import kotlinx.serialization.json.JsonObject
import util.PathUtils
import rs.lib.mp.spine.SpineObject

class GrandpaSnowman(controller: VillageActorController, actor: SpineLandscapeActor, mood: Mood, speed: Int) : UmbrellaActor("grandpa_snowman", controller, actor, speed) {
    companion object {
        private val snowmanAnimations = arrayOf("snowman/part_1", "snowman/part_2", "snowman/part_3", "mini_scene/look_in_the_sky", "joy/joy_jump")

        private val partAnimations = arrayOf("part_1", "part_2", "part_3", "snow_appear", "eye/blink", "head/to_left", "head/to_right")

        /**
         * Queues a blink on track 1 after a random 1.5–4 s delay, and each completion queues the
         * next, so blinking repeats for as long as the object plays.
         */
        fun playBlink(obj: SpineObject){
            val time = RandomUtils.nextFloat(1.5f, 4f)
            obj.state.addAnimation(1, partAnimations[4], false, time).runOnComplete {
                playBlink(obj)
            }
        }

        /**
         * Alternates head turns on track 2: if the current entry is to_right the next is to_left,
         * otherwise to_right, each after a 4–6 s delay and chained on completion.
         */
        fun playHeadTurn(obj: SpineObject){
            val time = RandomUtils.nextFloat(4f, 6f)
            val prevAnim = obj.state.getCurrent(2)?.animationName
            val anim = if (prevAnim == partAnimations[6]) partAnimations[5] else partAnimations[6]
            obj.state.addAnimation(2, anim, false, time).runOnComplete {
                playHeadTurn(obj)
            }
        }
    }

    private val mood: Mood
    private var snowmanBuilt = false
    private var snowmanActor: SpineLandscapeActor? = null
    /**
     * Rate for the snowman-building animations, the inverse of baseSpeed (baseSpeed 2 gives 0.5).
     */
    private val timeScale2 : Float

    init {
        this.mood = mood
        this.timeScale2 = 1 / baseSpeed
    }

    override fun getSpeedScale(id: Int, name: String):Float {
        return  if (snowmanAnimations.contains(name)){
                timeScale2
            } else {
                super.getSpeedScale(id, name)
            }
    }

    override fun onBeforeStart() {
        super.onBeforeStart()

        // Loads only once, names the actor so onStart can find it by name hash, and starts
        // blinking when the skeleton is ready.
        if (snowmanActor == null){
            snowmanActor = loadSkeleton("snowman", "idle", 1f){
                playBlink(it.spine)
            }
            snowmanActor?.name ="snowman_spn"
        }
    }

    override fun onActivate() {
        super.onActivate()
        // An unfinished snowman is disposed rather than left half built.
        if (!snowmanBuilt){
            this.snowmanActor?.dispose()
        }
    }

    override fun onStart() {
        // check if snowman already exists
        var snowmanActor : SpineLandscapeActor? = null
        val hash = PathUtils.nameHash("snowman_spn")
        // Only a SpineLandscapeActor with the matching name hash counts; any other match leaves
        // the local null, and the field takes whatever the search found.
        for (c in container.children){
            if (c.nameHash == hash){
                snowmanActor = if (c is SpineLandscapeActor) c else null
                break;
            }
        }

        this.snowmanActor = snowmanActor
        // Flag 2 forces a rebuild even when a snowman exists.
        if (snowmanActor != null && !hasFlag(2)){
            // snowman is already there
            snowmanBuilt = true
            finish()
            return
        }

        val MOVE_OFFSET = Vector2(90f, 0f)

        queueCommand(GrandpaSkelState())
        queueCommand(SkinDefaultState())


        // Flag 1 places grandpa at node 8 shifted 90 along x, facing direction 1, skipping the
        // door and the walk.
        if (hasFlag(1)) {
            val end = navGraph.getNode(8).position.add(MOVE_OFFSET)
            actor.worldX = end.data[0]
            actor.worldZ=end.data[1]
            setDirection(1)
        } else {
            queueCommand(WaitDoorAction())
            queueCommand(HomeOutAction(0))

            if (mood.needsStretch() && !hasHandItems()) {
                queueCommand(StretchState())
            }

            queueCommand(SetOffsetCommand(MOVE_OFFSET));
            queueCommand(MoveCommand(8, MoveCommand.MoveType.MOVE_OFFSET))
        }
        // The building steps wait here until the snowman skeleton has loaded.
        queueCommand(WaitAttachments())
        queueCommand(ActionStep(0))
        queueCommand(ActionStep(1))
        queueCommand(ActionStep(2))
        queueCommand(ActionStep(3))
        // The jump animation is played three times in a row.
        for (i in 0..2) {
            queueCommand(ActionStep(4))
        }

        queueCommand(RouteToNodeAction(2))

        queueCommand(WaitDoorAction())
        queueCommand(HomeInAction())

        queueCommand(EndAction());
        super.onStart()

        // Set after super.onStart, so it applies to grandpa's own spine.
        spineObject.isUseCulling = false
    }

    override fun onInit(){
        queueCommand(EndAction());
    }


    private fun getSnowmanSpine(): SpineObject? = snowmanActor?.spine


    inner class ActionStep(private val step: Int) : Command() {
        override val description: String = "action($step)"

        override fun update(dt: Float) {
            // Runs only once track 0 has finished the step's animation.
            waitForTrack(0, dt) {
                // Step 2 starts the endless head-turn loop, which is why checkNotNull throws if
                // the snowman is missing.
                if (step == 2) {
                    val actor = checkNotNull(getSnowmanSpine())
                    playHeadTurn(actor)
                    setDirection(2)
                    clearTracks()
                }
                // Steps 2, 3 and each of the three jumps all repeat this, so the timestamp is
                // rewritten five times.
                if (step >= 2) {
                    snowmanBuilt = true
                    stage.setSnowmanSpine(getSnowmanSpine())
                    saveBuildTimestamp()
                }
            }
        }

        override fun start() {
            velocity.data[0] = 0f
            velocity.data[1] = 0f
            velocity.data[2] = 0f

            playAnimation(0, snowmanAnimations[step], false)

            // Steps 0–3 also animate the snowman: part_1 to part_3, then snow_appear for step 3;
            // the jump steps move only grandpa.
            if (step < 4) {
                snowmanActor?.isVisible = true
                getSnowmanSpine()?.isUseCulling = false
                if (step == 0) {
                    snowmanActor?.scale = actor.scale
                    snowmanActor?.worldX = actor.worldX
                    snowmanActor?.worldY = actor.worldY
                    // One unit further in z than grandpa, at the same scale and facing.
                    snowmanActor?.worldZ = actor.worldZ + 1
                    snowmanActor?.direction = actor.direction
                }
                getSnowmanSpine()?.setAnimation(0, partAnimations[step], false)
            }
        }
    }

    inner class WaitAttachments : Command() {
        override val description: String = "waitAttachments"

        override fun update(dt: Float) {
            val spineObject = getSnowmanSpine()
            if (spineObject != null && spineObject.isLoaded){
                // Polls every update until the snowman spine exists and is loaded.
                setStateByClass(ThinkingCommand::class)
            }
        }
    }

    private fun saveBuildTimestamp() {
        val landscapeController = landscape.context
        val now = landscapeController.ticker.currentTime()
        val landscapeInfo = villageLandscape.landscapeInfo
        // The custom JSON is copied into a mutable map, updated and written back whole, then
        // applied.
        val json = JsonHelper.toMutableMap(landscapeInfo.getCustomJson())
        val key = "snowman_build_timestamp"
        JsonHelper.putLong(json, key, now)
        landscapeInfo.setCustomJson(JsonObject(json))
        landscapeInfo.apply()
    }
}
