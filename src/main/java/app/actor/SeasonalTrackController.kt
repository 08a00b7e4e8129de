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
     * An unknown track id binds no actor scripts, yet the atmosphere settings below are still
     * written, with the atmosphere disabled.
     */
    fun applyTrack(trackId: String) {
        when (trackId) {
            "winter" -> bindWinterEvents()
            "summer" -> bindSummerEvents()
            "autumn" -> bindAutumnEvents()
        }
        val env = getSettings().getEnvironment()
        val atmosphere = env.getAtmosphere().getTrackParams()
        // Only autumn enables the atmosphere, but density, distance and intensity are set for
        // every track so they stay ready if it is enabled later.
        atmosphere.setEnabled(trackId == "autumn")
        atmosphere.setDensity(0.16f)
        atmosphere.setDistance(250f)
        atmosphere.setIntensity(0.5f)
    }

    private fun bindWinterEvents() {
        // Each script is started from a readiness callback, so an actor that never becomes ready
        // never gets its seasonal script.
        life.getGrandpaActor().whenReady { event -> runRunThroughScript(event) }
        life.getGrandmaActor().whenReady { event -> runDrinkScript(event) }
        life.getDogActor().whenReady { event -> runBreakScript(this, event) }
        life.getCatActor().whenReady { event -> runSteppingScript(event) }
        life.getHorseActor().whenReady { event -> runFarWalkScript(this, event) }
    }

    private fun bindAutumnEvents() {
        life.getGrandpaActor().whenReady { event -> runAutumnLeafScript(this, event) }
        life.getCowActor().whenReady { event -> runCowActorScript(this, event) }
        life.getCatActor().whenReady { event -> runIdleScript(event) }
        life.getDogActor().whenReady { event -> runSitScript(this, event) }
    }

    private fun bindSummerEvents() {
        life.getGrandpaActor().whenReady { event -> runGoldenFishScript(this, event) }
        life.getGrandmaActor().whenReady { event -> scheduleStayScript(this, event) }
        life.getDogActor().whenReady { event -> runWalkOffScript(this, event) }
        life.getCowActor().whenReady { event -> runGrazeScript(this, event) }
    }

    private fun scheduleStayScript(
        seasonalTrackController: SeasonalTrackController,
        spineLandscapeActor: SpineLandscapeActor
    ) {
        val cowActor = CowActor(spineLandscapeActor)
        spineLandscapeActor.runScript(cowActor)
        val grandmaScript = GrandmaBenchBehavior(cowActor, seasonalTrackController.life.getGrandmaActor(), 0, 1u)
        cowActor.playScript(grandmaScript)
    }

    private fun runWalkOffScript(
        seasonalTrackController: SeasonalTrackController,
        spineLandscapeActor: SpineLandscapeActor
    ) {
        val scheduledScriptActor = ScheduledScriptActor(spineLandscapeActor)
        spineLandscapeActor.runScript(scheduledScriptActor)
        val point = seasonalTrackController.life.getSpineState().node(18).position()
        // The dog is placed 180 left of and 10 in front of node 18 of the spine state, then shown
        // facing direction 2.
        spineLandscapeActor.setWorldX(point.toArray()[0] - 180f)
        spineLandscapeActor.setWorldZ(point.toArray()[1] - 10f)
        spineLandscapeActor.visible = true
        spineLandscapeActor.setDirection(2)
        scheduledScriptActor.playScript(SeatIdleActor(seasonalTrackController.life.getDogActor()))
    }

    private fun runGrazeScript(
        seasonalTrackController: SeasonalTrackController,
        spineLandscapeActor: SpineLandscapeActor
    ) {
        val cowSpawner = CowSpawner(spineLandscapeActor)
        spineLandscapeActor.runScript(cowSpawner)
        val farGrazeScript = CowScript(
            seasonalTrackController.life.getCowActor(),
            0
        )
        farGrazeScript.setVariant("far_graze")
        cowSpawner.playScript(farGrazeScript)
    }

    private fun runRunThroughScript(spineLandscapeActor: SpineLandscapeActor) {
        val scriptHost = GrandpaScriptHost(spineLandscapeActor)
        spineLandscapeActor.runScript(scriptHost)
        val grandpaSki = GrandpaSki(scriptHost, spineLandscapeActor, scriptHost.getHorseState(), 1u)
        grandpaSki.setMode("run_through")
        // The jump scene is queued 2700 ms after the run-through starts, on the same script host.
        val task = DebugDelayTask(2700L)
        task.setOnFinishCallbackFun { jumpAfterRun(scriptHost, spineLandscapeActor, it) }
        task.start()
        scriptHost.runScript(grandpaSki)
    }

    private fun jumpAfterRun(
        scriptHost: GrandpaScriptHost,
        spineLandscapeActor: SpineLandscapeActor,
        taskEvent: TaskEvent
    ) {
        val iceSkatingScene = IceSkatingScene(scriptHost, spineLandscapeActor, scriptHost.getHorseState(), 1u)
        iceSkatingScene.setPhase("jump")
        // The jump runs on the same host as the ski script, so both scenes share one host and one
        // horse state.
        scriptHost.runScript(iceSkatingScene)
    }

    private fun runDrinkScript(spineLandscapeActor: SpineLandscapeActor) {
        val cowActor = CowActor(spineLandscapeActor)
        spineLandscapeActor.runScript(cowActor)
        cowActor.runWithMood(3u)
    }

    private fun runBreakScript(
        seasonalTrackController: SeasonalTrackController,
        spineLandscapeActor: SpineLandscapeActor
    ) {
        val scheduledScriptActor = ScheduledScriptActor(spineLandscapeActor)
        spineLandscapeActor.runScript(scheduledScriptActor)
        scheduledScriptActor.playScript(
            BenchApproachActor(seasonalTrackController.life.getDogActor(), 0)
        )
    }


    private fun runSteppingScript(spineLandscapeActor: SpineLandscapeActor) {
        val catScheduler = CatScheduler(spineLandscapeActor)
        spineLandscapeActor.runScript(catScheduler)
        catScheduler.playScript(YawnIdle(spineLandscapeActor))
    }

    private fun runFarWalkScript(
        seasonalTrackController: SeasonalTrackController,
        spineLandscapeActor: SpineLandscapeActor
    ) {
        val villageActorController = GrandpaActorController(spineLandscapeActor)
        spineLandscapeActor.runScript(villageActorController)
        val farWalk = HorseActor(seasonalTrackController.life.getHorseActor(), 6)
        farWalk.setVariant("far_walk")
        villageActorController.playScript(farWalk)
    }

    private fun runCowActorScript(
        seasonalTrackController: SeasonalTrackController,
        spineLandscapeActor: SpineLandscapeActor
    ) {
        // The cow only gets a spawner script; milking waits until the grandma actor is ready, and
        // that actor is driven by a new CowActor.
        spineLandscapeActor.runScript(CowSpawner(spineLandscapeActor))
        seasonalTrackController.life.getGrandmaActor()
            .whenReady { event -> runMilkScript(seasonalTrackController, event) }
    }

    private fun runMilkScript(
        seasonalTrackController: SeasonalTrackController,
        spineLandscapeActor: SpineLandscapeActor
    ) {
        val cowActor = CowActor(spineLandscapeActor)
        spineLandscapeActor.runScript(cowActor)
        val milkingCow = MilkingCow(
            cowActor,
            seasonalTrackController.life.getGrandmaActor(),
            3u
        )
        milkingCow.setMilkMode("instant_milk")
        cowActor.playScript(milkingCow)
    }

    private fun runIdleScript(spineLandscapeActor: SpineLandscapeActor) {
        val catScheduler = CatScheduler(spineLandscapeActor)
        spineLandscapeActor.runScript(catScheduler)
        catScheduler.playScript(TreeBirdIdle(spineLandscapeActor))
    }

    private fun runSitScript(
        seasonalTrackController: SeasonalTrackController,
        spineLandscapeActor: SpineLandscapeActor
    ) {
        val scheduledScriptActor = ScheduledScriptActor(spineLandscapeActor)
        spineLandscapeActor.runScript(scheduledScriptActor)
        scheduledScriptActor.playScript(DiggingActor(seasonalTrackController.life.getDogActor()))
    }

    private fun runAutumnLeafScript(
        seasonalTrackController: SeasonalTrackController,
        spineLandscapeActor: SpineLandscapeActor
    ) {
        val scriptHost = GrandpaScriptHost(spineLandscapeActor)
        spineLandscapeActor.runScript(scriptHost)
        val horseState = scriptHost.getHorseState()
        val grandpaWorkoutScene = GrandpaWorkoutScene(scriptHost, seasonalTrackController.life.getGrandpaActor(), 1, horseState, 1u)
        grandpaWorkoutScene.setVariant("autumn")
        scriptHost.runScript(grandpaWorkoutScene)
    }

    private fun runGoldenFishScript(
        seasonalTrackController: SeasonalTrackController,
        spineLandscapeActor: SpineLandscapeActor
    ) {
        val scriptHost = GrandpaScriptHost(spineLandscapeActor)
        // The season override is set before the host starts running, so the fishing script runs
        // with it in place.
        scriptHost.setSeasonOverride("naked_flowers")
        spineLandscapeActor.runScript(scriptHost)
        val fishingActor = FishingActor(
            scriptHost,
            seasonalTrackController.life.getGrandpaActor(),
            1u
        )
        fishingActor.setTargetType("goldenFish")
        scriptHost.runScript(fishingActor)
    }

    fun getSettings(): Landscape = this.life.getLandscape()
}
