/*
 * Builds and runs a station scene. doInit sets up the view and a camera, creates the wind model
 * and the Controller with its street, fills one landscape group with birds, cars, balloons,
 * seasonal props, ground, rails, tunnels, trains, turbines, river and mountains, and then starts a
 * sound controller fed by the wind model. doPlayChange passes the play state on to wind and sound.
 * takeShot and playTrack reset the controller and restart its street manager at clock speed 1. The
 * lateinit fields are set only in doInit, and Kotlin throws if they are read before it runs.
 */
package app.street

import platform.Action
import geometry.FloatRange
import holiday.NewYearTree
import app.landscape.download.Landscape
import app.landscape.download.LandscapeView
import parts.Birds
import parts.LandscapeGroup
import parts.LandscapePart
import parts.Snowman
import scene.Camera
import sky.Balloons
import street.Street
import street.StreetManager
import traffic.Cars
import app.wind.WindModel
import yo.lib.sound.station.StationSoundController

class StationLandscape : Landscape() {
    lateinit var welriVex: Controller

    lateinit var houseLine: StreetLandscape

    lateinit var balloons: Balloons

    /**
     * Set to null after disposal, so a second doDispose skips the sound controller.
     */
    private var soundController: StationSoundController? = null

    lateinit var windModel: WindModel

    lateinit var trainsPart: TrainsPart

    /** What the station serves. */
    val stationInfo = StationInfo()

    /** The station's train route (the id of the line through it). */
    class StationInfo {
        // Non-null as written; WindowDecorations checks it with checkNotNull before it places any
        // decoration.
        val route: String? = "welriVex"
    }

    /**
     * Releases the wind model, then the sound controller, then calls the base disposal.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController?.let {
            it.dispose()
            soundController = null
        }
        super.doDispose()
    }

    override fun doInit() {
        val landscapeView = LandscapeView(this)
        val aspectRatio = 1.7916666f
        landscapeView.setAspectRatio(aspectRatio)

        landscapeView.setPadding(30f, 10f)

        val scaleFactor = 1f
        landscapeView.setScaleFactor(scaleFactor)

        landscapeView.setCameraDistance(700f)
        setLandscapeView(landscapeView)

        val camera = Camera()
        camera.setPosition(2083.7083f, 1415.4166f, 2099.8333f, 1393.9166f)

        // The camera scale is the view scale times 7.2352943; with a view scale of 1 the camera
        // scale is about 7.24.
        val maxScale = landscapeView.scale * 7.2352943f

        camera.scale = maxScale

        camera.setHeight(1361.6666f)
        camera.setEnabled(false)
        landscapeView.setCamera(camera)

        val landscapeGroup = LandscapeGroup()
        landscapeGroup.attach(this, 2)
        landscapeView.parts.addPart(landscapeGroup)

        windModel = WindModel()
        windModel.setContext(context)
        // Wind starts in the current play state, and doPlayChange keeps it in step afterwards.
        windModel.setWindEnabled(isPlay())

        welriVex = Controller("welriVex")
        // The cast throws if the controller's first street is not a Street.
        var street = (welriVex.streets[0] as Street)
        houseLine = StreetLandscape(welriVex, street)
        welriVex.addItem(houseLine)
        // The controller takes depth 700, the same as the near ground, rail, tunnel and train
        // parts.
        welriVex.setZOrder(700f)
        landscapeGroup.addItem(welriVex)

        val birds = Birds(300f, "birds", "welriVex")
        birds.setZOrder(Float.NaN)
        birds.birdType = "crow"
        landscapeGroup.addItem(birds)
        birds.setPeriod(150f)

        val cars = Cars()
        // Car intervals range from 0 to 480 and durations from 500 to 2500.
        cars.intervalRange = FloatRange(0.0f, 480.0f)
        cars.durationRange = FloatRange(500f, 2500f)
        landscapeGroup.addItem(cars)

        val balloons = Balloons("balloons", "welriVex")
        balloons.intervalRange = FloatRange(350.0f, 1200.0f)
        // The offset scales with the view; a scale of 2 gives 980.
        balloons.setOffsetY(landscapeView.scale * 490f)
        landscapeGroup.addItem(balloons)
        this.balloons = balloons

        // The tree and the snowman are added to the controller rather than to the landscape group.
        val newYearTree = NewYearTree(169f, "newyearTree", null)
        newYearTree.positionX = 625f
        newYearTree.positionY = 1155.1f
        welriVex.addItem(newYearTree)

        val snowman = Snowman("snowman")
        snowman.positionX = 709f
        snowman.positionY = 1161.1f
        snowman.width = 169f
        snowman.spriteScale = landscapeView.scale * 0.6f
        welriVex.addItem(snowman)

        val windowDecorations = WindowDecorations()
        welriVex.addItem(windowDecorations)

        // Checked once at init, so the egg hunt part exists only if it was enabled then.
        if (context.eggHunt.isEnabled) {
            val eggHuntLandscape = EggHuntLandscape()
            welriVex.addItem(eggHuntLandscape)
        }


        val ground = LandscapePart("ground", 10f)
        // Near parts share depth 700 with welriVex, the turbines sit at 1000 and the river parts
        // at 2000 to order the layers.
        ground.setZOrder(700f)
        // Only ground and tunnelFront are marked static.
        ground.isStatic = true
        landscapeGroup.addItem(ground)

        val tunnelFront = LandscapePart("tunnelFront", 10f)
        tunnelFront.setZOrder(700f)
        tunnelFront.isStatic = true
        landscapeGroup.addItem(tunnelFront)

        val asphalt = LandscapePart("asphalt", 170f)
        asphalt.setZOrder(700f)
        landscapeGroup.addItem(asphalt)

        val rails = LandscapePart("rails", 10f)
        rails.setZOrder(700f)
        landscapeGroup.addItem(rails)

        val tunnelBack = LandscapePart("tunnelBack", 10f)
        tunnelBack.setZOrder(700f)
        landscapeGroup.addItem(tunnelBack)

        val tunnelPeople = LandscapePart("tunnelPeople", 10f)
        tunnelPeople.setZOrder(700f)
        landscapeGroup.addItem(tunnelPeople)

        trainsPart = TrainsPart()
        trainsPart.setZOrder(700f)
        landscapeGroup.addItem(trainsPart)

        val windTurbineBig = WindTurbine("windTurbineBig", 1500f)
        windTurbineBig.setZOrder(1000f)
        landscapeGroup.addItem(windTurbineBig)

        val windTurbineSmall = WindTurbine("windTurbineSmall", 2000f)
        windTurbineSmall.setZOrder(1000f)
        landscapeGroup.addItem(windTurbineSmall)

        val riverValley = LandscapePart("riverValley", 1000f)
        riverValley.setZOrder(2000f)
        // Only the two river parts are marked as water.
        riverValley.isWater = true
        landscapeGroup.addItem(riverValley)

        val river = LandscapePart("river", 2000f)
        river.setZOrder(2000f)
        river.isWater = true
        landscapeGroup.addItem(river)

        // Add mountains
        landscapeGroup.addItem(MountainsPart())


        val context = context
        // Created after windModel because it takes the model as input; setPlay runs before start
        // so sound begins in the current play state.
        val soundController = StationSoundController(context, windModel)
        soundController.setPlay(isPlay())
        soundController.start()
        this.soundController = soundController
    }

    /**
     * Is called when our 'play'-state changed either on or off.
     */
    override fun doPlayChange(value: Boolean) {
        windModel.setWindEnabled(value)
        soundController?.setPlay(value)
    }


    override fun takeShot(shotId: String, callback: Action) {
        // Checks that the street manager exists, restarts it at clock speed 1, starts the train
        // animation, then calls the callback synchronously.
        welriVex.reset()

        val streetManager = checkNotNull(welriVex.getStreetManager())
        streetManager.getClock().setSpeed(1f)
        streetManager.restart()
        trainsPart.startAnimation()
        callback()
    }

    override fun playTrack(trackId: String) {
        welriVex.reset()
        // Does the same as takeShot but does not start the trains or call a callback.
        var streetManager: StreetManager = checkNotNull(welriVex.getStreetManager())
        streetManager.getClock().setSpeed(1f)
        streetManager.restart()
    }


    companion object
}
