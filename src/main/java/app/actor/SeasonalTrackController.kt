/*
 * Starts season-specific scripts on the village actors and sets the atmosphere for a track id.
 * applyTrack picks one of three binding sets, and each set registers whenReady callbacks on actors
 * of the VillageLifePart. It then writes the same atmosphere parameters for every track. Each
 * callback follows one pattern: wrap the ready SpineLandscapeActor in a controller, attach it with
 * runScript, then hand the controller a concrete script with its mode or variant set. Scripts
 * start only when their actor reports ready, not when applyTrack returns, and in autumn the
 * milking script waits on both the cow and the grandma.
 */
package app.actor

import actor2.SpineLandscapeActor
import app.cow.MilkBowlController as CowActor
import app.cow.GrandmaBenchBehavior
import app.cow.MilkingCow
import app.dog.BenchApproachActor
import app.dog.DiggingActor
import app.dog.ScheduledScriptActor
import app.dog.SeatIdleActor
import app.grandpa.FishingActor
import app.grandpa.GameController as GrandpaScriptHost
import app.grandpa.GrandpaSki
import app.grandpa.GrandpaWorkoutScene
import app.grandpa.IceSkatingScene
import app.landscape.download.Landscape
import yo.nativeland.village.horse.ScriptHorseController as GrandpaActorController
import app.village2.HorseActor
import cat.actor.CatScheduler
import cat.actor.TreeBirdIdle
import cat.actor.YawnIdle
import dordalia.CowScript
import dordalia.CowSpawner
import rs.core.task.DebugDelayTask
import rs.core.task.TaskEvent

class SeasonalTrackController(private val life: VillageLifePart) {
    fun reset() {
    }

    /**
     * Ids other than winter, summer and autumn bind no scripts. The atmosphere below is still
     * written for them and ends up disabled.
     */
    fun applyTrack(trackId: String) {
        when (trackId) {
            "winter" -> bindWinterEvents()
            "summer" -> bindSummerEvents()
            "autumn" -> bindAutumnEvents()
        }
        val env = getSettings().getEnvironment()
        val atmosphere = env.getAtmosphere().getTrackParams()
        // The atmosphere is enabled only for autumn. Density, distance and intensity are written
        // for every track.
        atmosphere.setEnabled(trackId == "autumn")
        atmosphere.setDensity(0.16f)
        atmosphere.setDistance(250f)
        atmosphere.setIntensity(0.5f)
    }

    /**
     * Winter binds five actors: grandpa, grandma, dog, cat and horse.
     */
    private fun bindWinterEvents() {
        life.grandpaActor.whenReady { event -> runRunThroughScript(event) }
        life.grandmaActor.whenReady { event -> runDrinkScript(event) }
        life.dogActor.whenReady { event -> runBreakScript(this, event) }
        life.catActor.whenReady { event -> runSteppingScript(event) }
        life.horseActor.whenReady { event -> runFarWalkScript(this, event) }
    }

    /**
     * Autumn has no grandma callback of its own. The grandma is bound from inside
     * runCowActorScript once the cow is ready.
     */
    private fun bindAutumnEvents() {
        life.grandpaActor.whenReady { event -> runAutumnLeafScript(this, event) }
        life.cowActor.whenReady { event -> runCowActorScript(this, event) }
        life.catActor.whenReady { event -> runIdleScript(event) }
        life.dogActor.whenReady { event -> runSitScript(this, event) }
    }

    /**
     * Summer binds grandpa, grandma, dog and cow. Here the grandma gets a CowActor controller that
     * runs GrandmaBenchBehavior.
     */
    private fun bindSummerEvents() {
        life.grandpaActor.whenReady { event -> runGoldenFishScript(this, event) }
        life.grandmaActor.whenReady { event -> scheduleStayScript(this, event) }
        life.dogActor.whenReady { event -> runWalkOffScript(this, event) }
        life.cowActor.whenReady { event -> runGrazeScript(this, event) }
    }

    private fun scheduleStayScript(
        seasonalTrackController: SeasonalTrackController,
        spineLandscapeActor: SpineLandscapeActor
    ) {
        // The controller is attached to the actor before the behaviour is played on it, the same
        // order every runner below uses.
        val cowActor = CowActor(spineLandscapeActor)
        spineLandscapeActor.runScript(cowActor)
        val grandmaScript = GrandmaBenchBehavior(cowActor, seasonalTrackController.life.grandmaActor, 0, 1)
        cowActor.playScript(grandmaScript)
    }

    private fun runWalkOffScript(
        seasonalTrackController: SeasonalTrackController,
        spineLandscapeActor: SpineLandscapeActor
    ) {
        val scheduledScriptActor = ScheduledScriptActor(spineLandscapeActor)
        spineLandscapeActor.runScript(scheduledScriptActor)
        // The dog is placed relative to node 18 of life.spineState, 180 less in x and 10 less in
        // depth. It is then made visible and turned to direction 2 before its idle script starts.
        val point = seasonalTrackController.life.spineState.node(18).position()
        spineLandscapeActor.setWorldX(point.toArray()[0] - 180f)
        spineLandscapeActor.setWorldZ(point.toArray()[1] - 10f)
        spineLandscapeActor.visible = true
        spineLandscapeActor.setDirection(2)
        scheduledScriptActor.playScript(SeatIdleActor(seasonalTrackController.life.dogActor))
    }

    private fun runGrazeScript(
        seasonalTrackController: SeasonalTrackController,
        spineLandscapeActor: SpineLandscapeActor
    ) {
        val cowSpawner = CowSpawner(spineLandscapeActor)
        spineLandscapeActor.runScript(cowSpawner)
        val farGrazeScript = CowScript(
            seasonalTrackController.life.cowActor,
            0
        )
        // The far_graze variant is set before the script is handed to the spawner.
        farGrazeScript.variant = "far_graze"
        cowSpawner.runScript(farGrazeScript)
    }

    private fun runRunThroughScript(spineLandscapeActor: SpineLandscapeActor) {
        val scriptHost = GrandpaScriptHost(spineLandscapeActor)
        spineLandscapeActor.runScript(scriptHost)
        val grandpaSki = GrandpaSki(scriptHost, spineLandscapeActor, scriptHost.horseState, 1)
        grandpaSki.setMode("run_through")
        // The delay task runs alongside the ski action. It is started first, the ski action runs
        // right after, and 2700 ms later jumpAfterRun runs a jump phase on the same host.
        val task = DebugDelayTask(2700L)
        task.setOnFinishCallbackFun { jumpAfterRun(scriptHost, spineLandscapeActor, it) }
        task.start()
        scriptHost.runAction(grandpaSki)
    }

    /**
     * Called from the delay task's finish callback, so it runs 2700 ms after runRunThroughScript,
     * with the same host and horseState that the ski action used.
     */
    private fun jumpAfterRun(
        scriptHost: GrandpaScriptHost,
        spineLandscapeActor: SpineLandscapeActor,
        taskEvent: TaskEvent
    ) {
        val iceSkatingScene = IceSkatingScene(scriptHost, spineLandscapeActor, scriptHost.horseState, 1)
        iceSkatingScene.phase = "jump"
        scriptHost.runAction(iceSkatingScene)
    }

    private fun runDrinkScript(spineLandscapeActor: SpineLandscapeActor) {
        val cowActor = CowActor(spineLandscapeActor)
        spineLandscapeActor.runScript(cowActor)
        // The grandma gets a CowActor controller that starts with mood 3. No further script is
        // played on it here.
        cowActor.runWithMood(3)
    }

    private fun runBreakScript(
        seasonalTrackController: SeasonalTrackController,
        spineLandscapeActor: SpineLandscapeActor
    ) {
        val scheduledScriptActor = ScheduledScriptActor(spineLandscapeActor)
        spineLandscapeActor.runScript(scheduledScriptActor)
        scheduledScriptActor.playScript(
            BenchApproachActor(seasonalTrackController.life.dogActor, 0)
        )
    }


    private fun runSteppingScript(spineLandscapeActor: SpineLandscapeActor) {
        val catScheduler = CatScheduler(spineLandscapeActor)
        spineLandscapeActor.runScript(catScheduler)
        catScheduler.runScriptNow(YawnIdle(spineLandscapeActor))
    }

    private fun runFarWalkScript(
        seasonalTrackController: SeasonalTrackController,
        spineLandscapeActor: SpineLandscapeActor
    ) {
        val villageActorController = GrandpaActorController(spineLandscapeActor)
        spineLandscapeActor.runScript(villageActorController)
        val farWalk = HorseActor(seasonalTrackController.life.horseActor, 6)
        farWalk.setVariant("far_walk")
        villageActorController.playScript(farWalk)
    }

    private fun runCowActorScript(
        seasonalTrackController: SeasonalTrackController,
        spineLandscapeActor: SpineLandscapeActor
    ) {
        // Only the spawner is attached to the cow here. Registering on the grandma from inside
        // this callback means runMilkScript runs only after the cow is ready and then the grandma
        // is ready.
        spineLandscapeActor.runScript(CowSpawner(spineLandscapeActor))
        seasonalTrackController.life.grandmaActor
            .whenReady { event -> runMilkScript(seasonalTrackController, event) }
    }

    private fun runMilkScript(
        seasonalTrackController: SeasonalTrackController,
        spineLandscapeActor: SpineLandscapeActor
    ) {
        // spineLandscapeActor here is the grandma's actor, because this runs from
        // grandmaActor.whenReady. The MilkingCow script gets life.grandmaActor with 3 and the
        // instant_milk mode.
        val cowActor = CowActor(spineLandscapeActor)
        spineLandscapeActor.runScript(cowActor)
        val milkingCow = MilkingCow(
            cowActor,
            seasonalTrackController.life.grandmaActor,
            3
        )
        milkingCow.setMilkMode("instant_milk")
        cowActor.playScript(milkingCow)
    }

    private fun runIdleScript(spineLandscapeActor: SpineLandscapeActor) {
        val catScheduler = CatScheduler(spineLandscapeActor)
        spineLandscapeActor.runScript(catScheduler)
        // Same pattern as runSteppingScript, with TreeBirdIdle in place of YawnIdle.
        catScheduler.runScriptNow(TreeBirdIdle(spineLandscapeActor))
    }

    private fun runSitScript(
        seasonalTrackController: SeasonalTrackController,
        spineLandscapeActor: SpineLandscapeActor
    ) {
        val scheduledScriptActor = ScheduledScriptActor(spineLandscapeActor)
        spineLandscapeActor.runScript(scheduledScriptActor)
        scheduledScriptActor.playScript(DiggingActor(seasonalTrackController.life.dogActor))
    }

    private fun runAutumnLeafScript(
        seasonalTrackController: SeasonalTrackController,
        spineLandscapeActor: SpineLandscapeActor
    ) {
        val scriptHost = GrandpaScriptHost(spineLandscapeActor)
        spineLandscapeActor.runScript(scriptHost)
        // horseState is read from the host after the host has been attached to the actor, then
        // passed to the workout scene.
        val horseState = scriptHost.horseState
        val grandpaWorkoutScene = GrandpaWorkoutScene(scriptHost, seasonalTrackController.life.grandpaActor, 1, horseState, 1)
        grandpaWorkoutScene.setVariant("autumn")
        scriptHost.runAction(grandpaWorkoutScene)
    }

    private fun runGoldenFishScript(
        seasonalTrackController: SeasonalTrackController,
        spineLandscapeActor: SpineLandscapeActor
    ) {
        val scriptHost = GrandpaScriptHost(spineLandscapeActor)
        // The season override is set on the host before the host is attached to the actor with
        // runScript.
        scriptHost.setSeasonOverride("naked_flowers")
        spineLandscapeActor.runScript(scriptHost)
        val fishingActor = FishingActor(
            scriptHost,
            seasonalTrackController.life.grandpaActor,
            1
        )
        fishingActor.setTargetType("goldenFish")
        scriptHost.runAction(fishingActor)
    }

    /**
     * Read on each applyTrack call, so atmosphere settings go to whatever landscape life returns
     * at that moment.
     */
    fun getSettings(): Landscape = this.life.getLandscape()
}
