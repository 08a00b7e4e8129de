/*
 * Assembles a seasonal village landscape. doInit creates the view and a season layer, then stacks
 * hills, firs, the village life part, balloons, birds, pond, ground, house, tree and mist into it,
 * and adds a burdock foreground beside it. Wind and sound follow the play state through
 * doPlayChange. regionTracker and layerSet start in doInit and are released in doDispose. Shots
 * and tracks go to the life part's animator, and a HUD panel is added once content loading
 * succeeds.
 */
package app.actor

import app.json.upload.JsonHelper
import app.landscape.download.Landscape
import app.landscape.download.LandscapeView
import app.wind.WindModel
import parts.ForegroundLayer
import parts.SeasonLayer
import parts.GroundItem
import parts.Birds as BirdsLayer
import parts.GroundLayer
import sky.Balloons as BalloonsLayer
import building.House
import content.LoadHandle
import app.chime.LandscapeChimes as SoundController
import rs.core.task.TaskEvent
import rs.core.task.CompositeTask
import rs.core.task.LoadTask
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.UiPanel
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DebugLine
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import app.math.Interpolation
import app.math.Vector2
import geometry.FloatRange
import mist.MistLayer
import holiday.NewYearTree
import garland.GarlandLayer
import viewport.ViewportConfig
import season.SeasonInfo.Season

class SeasonalLandscape : Landscape() {

    /**
     * Scene coordinates derived from the fixed height: HORIZON_Y is 1220 - 130 = 1090, FLOOR_Y is
     * 1218, and SKY_HEIGHT is 740 + 960 = 1700.
     */
    companion object Positions {
        val WIDTH = 740f
        private val HEIGHT = 1220f
        val SKY_HEIGHT = WIDTH + 960f
        val HORIZON_Y = HEIGHT - 130f
        val FLOOR_Y = HEIGHT - 2f

        /** The depth of the house's door, on the path along the house (the horizon row). */
        fun doorZ(): Float = HORIZON_Y + 1f

        /** The depth of the grandma's milk bowl: the node in front of the house, by the bowl's size. */
        fun bowlWorldZ(): Float = HORIZON_Y + GrandmaBowl.bowlSize.toArray()[1]

        /** The depth an actor sorts by to be drawn just in front of the bowl. */
        fun bowlPseudoZ(): Float = bowlWorldZ() - 1f

        /**
         * Runs when the content load task finishes. If the load failed, no HUD is made. Otherwise
         * a UiPanel reading from the resource path's ui folder is added both to the parent task
         * and as a layer.
         */
        private fun addHudLayer(load: LoadHandle, ctx: SeasonalLandscape, parent: CompositeTask, e: TaskEvent) {
            if (!load.isSuccess()) return

            val hudLayer = UiPanel(ctx.renderer, ctx.resourcePath() + "/ui", 2)
            parent.add(hudLayer)

            ctx.addLayer(hudLayer)
        }


    }

    /** Where an actor leaves the village on the left: by the far path, or by the road. */
    val farExitNodes: List<Int> = listOf(39)
    val nearExitNodes: List<Int> = listOf(24)

    /**
     * Set only from the customJson key showActorTrace, which defaults to false. It is read when
     * the landscape is ready and again on every info change.
     */
    var actorTraceEnabled = false
        private set
    private lateinit var soundController: SoundController

    /**
     * Checked in onLandscapeReady to decide whether addDebugGrid draws into the life container.
     */
    private var debugGridEnabled = false
    /**
     * Started in doInit, disposed in doDispose, and the source of getActions.
     */
    private val layerSet = SeasonActionsController( this)
    val regionTracker = RegionTracker(this)

    private lateinit var windModel: WindModel
    private var foreground: ForegroundLayer? = null

    private var balloons: BalloonsLayer? = null
    lateinit var life: VillageLifePart
    lateinit var house: House

    private fun readActorTraceFlag() {
        val json = landscapeInfo.customJson
        actorTraceEnabled = JsonHelper.getBoolean(json, "showActorTrace", false)
    }


    /**
     * Draws 100 pairs of projected lines over x from -2500 to 2500 and depth from 50 to 5050. For
     * i = 50 the fraction is 0.5, so the red cross line sits at depth 50 + 5000 * 0.5 = 2550.
     * Because i stops at 99, no cross line is drawn at depth 5050.
     */
    private fun addDebugGrid(target:Container) {
        val N = 100
        val MIN = -2500f
        val MAX = 2500f
        val MIN_Y = 50f
        val MAX_Y = 5050f
        val thickness = 0.25f

        for (i in 0..<N) {
            // z grid
            val fraction = i / N.toFloat()
            val a = Vector2(Interpolation.interpolate(MIN, MAX, fraction,0), MIN_Y)
            val b = Vector2(Interpolation.interpolate(MIN, MAX, fraction,0), MAX_Y)
            val line = DebugLine()
            line.setColor(0xff8888)
            line.setAlpha(0.8f)
            // Each endpoint's second component is used as depth, and projectY always gets 0 as its
            // first argument, so every line is projected at that same level.
            line.setFrom(Vector2(
                projector.projectX(a.toArray()[0], a.toArray()[1]),
                (projector.projectY(0f, a.toArray()[1]))))
            line.setTo(Vector2(
                projector.projectX(b.toArray()[0], b.toArray()[1]),
                (projector.projectY(0f, b.toArray()[1]))))
            line.setThickness(thickness)
            val go: DisplayObject = LandscapeActor(landscapeView(), line)
            go.setName("debug_gride")
            target.addChild(go)

            // x grid
            val Zy = MIN_Y + (MAX_Y - MIN_Y) * fraction
            val L = Vector2(MIN, Zy)
            val R = Vector2(MAX, Zy)
            val line2 = DebugLine()
            line2.setColor(0xff0000)
            line2.setAlpha(0.8f)
            line2.setFrom(Vector2(projector.projectX(L.toArray()[0], L.toArray()[1]), (projector.projectY(0f,L.toArray()[1]))))
            line2.setTo(Vector2(projector.projectX(R.toArray()[0], R.toArray()[1]), (projector.projectY(0f,R.toArray()[1]))))
            line2.setThickness(thickness)
            val go2: DisplayObject = LandscapeActor(landscapeView(), line2)
            go2.setName("debug_gride")
            target.addChild(go2)
        }
    }


    /**
     * Releases the helpers made in doInit before the base disposal. windModel and soundController
     * are lateinit, so this needs doInit to have run.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        layerSet.dispose()
        regionTracker.dispose()
        super.doDispose()
    }

    override fun doInit() {
        // layerSet and regionTracker start before the view exists. regionTracker.init subscribes
        // to location changes and sets the first region.
        this.layerSet.start()

        this.regionTracker.init()

        val v = LandscapeView(this)
        v.setTimeRange(15f, 2f)
        v.setScale(2.0833333f)
        v.setSpeed(1.0f)
        v.setDuration(20 * 60f)
        setView(v)


        val season = SeasonLayer()
        season.setPreset(null)
        season.setName("season")
        v.getLayers().add(season)

        windModel = WindModel()
        windModel.setContext(context)
        // Wind and sound start out matching the current play state, and doPlayChange keeps them in
        // step afterwards.
        windModel.setWindEnabled(getPlay())

        val hills = HillsLayer()
        hills.setDistance(2000f)
        season.addChild(hills)

        val firs = GroundItem("firs", 800f)
        firs.setDepth(1200f)
        season.addChild(firs)

        // life holds the village props added later, such as the fence, house, garland, tree, well
        // and pond. It is lateinit, so getStateId, playShot and playTrack need doInit to have run.
        life = VillageLifePart(this, "life")
        life.isSeasonal = true
        life.setDepth(1200f)
        season.addChild(life)

        val balloons = BalloonsLayer("balloons", "ground")
        // Width follows the view scale: 672 times the scale set above gives about 1400.
        balloons.setWidth(672 * v.getScale())
        balloons.setDistance(900f)
        season.addChild(balloons)
        this.balloons = balloons


        val birds = BirdsLayer(600f, "birds", "ground")
        birds.birdType = "crow"
        birds.setSpeed(125f)
        birds.setDistance(850f)
        season.addChild(birds)

        val pondWater = PondWaterPart()
        pondWater.setDepth(1200f)
        pondWater.setSeason(Season.WINTER)
        season.addChild(pondWater)


        val groundLayer = GroundLayer("ground", 300f, 1200f)
        groundLayer.setClipped(true)
        groundLayer.setDepth(1200f)
        season.addChild(groundLayer)

        val barrel = GroundItem("road", 300f)
        barrel.setStatic(true)
        barrel.setDepth(1200f)
        season.addChild(barrel)

        val groundFront = GroundItem("ground_front", 300f)
        groundFront.setStatic(true)
        groundFront.setDepth(1200f)
        season.addChild(groundFront)

        val fence = GroundItem("fence", SKY_HEIGHT)
        life.addChild(fence)

        // The house uses the full scene height as its distance plus explicit y and z values, and
        // is also kept in the public house field.
        val house = House(HEIGHT)
        house.y=384.75f
        house.z=595.85f
        life.addChild(house)
        this.house = house

        val houseGroundCover = GroundItem("house_ground_cover", HEIGHT)
        life.addChild(houseGroundCover)


        val garland = GarlandLayer("garland_mc")
        garland.setDistance(HEIGHT)
        life.addChild(garland)

        val newYearTree = NewYearTree(HEIGHT + 200f, "newyearTree",
            "pond_top").apply {
            y = 560f
            z = 684f
            setScale(1f)
        }
        life.addChild(newYearTree)

        // These distances come from HEIGHT: the well at 950, the pond bottom at 960 and the pond
        // top at 1225.
        val well = GroundItem("well_rocks", HEIGHT - 270f)
        life.addChild(well)

        val pondBottom = GroundItem("pond_bottom", HEIGHT - 260f)
        // The pond bottom is the only item here marked solid.
        pondBottom.setSolid(true)
        life.addChild(pondBottom)

        val pondTop = GroundItem("pond_top", HEIGHT + 5)
        life.addChild(pondTop)

        // The burdock foreground goes straight into the view's layers, not the season layer, and
        // is limited to x between 200 and 600.
        val frontBurdocks = ForegroundLayer("foreground")
        frontBurdocks.setScale(0.9f)
        frontBurdocks.setSpread(30f)
        frontBurdocks.setMinX(200f)
        frontBurdocks.setMaxX(600f)
        frontBurdocks.setTexturePath("landscape/foreground/burdocks2")
        frontBurdocks.setDepth(2000f)
        frontBurdocks.setPreset(null)
        v.getLayers().add(frontBurdocks)
        this.foreground = frontBurdocks

        val mistLayer = MistLayer()
        mistLayer.setHeight(FloatRange(500f, 628f))
        mistLayer.setDistanceRange(FloatRange(1200f, 2000f))
        season.addChild(mistLayer)

        soundController = SoundController(context, windModel).apply {
            setSoundEnabled(getPlay())

        }
        soundController.start()
    }



    /**
     * Runs on play state changes and switches wind and sound together.
     */
    override fun doPlayChange(play: Boolean) {
        windModel.setWindEnabled(play)
        soundController.setSoundEnabled(play)

    }

    override fun onLandscapeReady() {
        super.onLandscapeReady()
        // The debug grid is drawn only after the landscape is ready, into the life container.
        if(debugGridEnabled) addDebugGrid(life.container)

        readActorTraceFlag()

    }


    /**
     * Rebuilds the viewport on each resize. x and width scale with the view and y is half the view
     * height, while height 570 and depth 800 are fixed. At scale 2, x is -260 and width is 1520.
     */
    override fun onSizeChanged() {
        super.onSizeChanged()
        val v = landscapeView()
        val viewport = ViewportConfig().apply {
            setX(-130f * v.scale)
            setY((v.height / 2f))
            setWidth(760 * v.scale)
            setHeight(570f)
            setDepth(800f)
        }
        v.setConfig(viewport)
    }

    /**
     * Adds a load task only when the context has a content load. Its finish callback adds the HUD
     * layer; with no load, no HUD is made.
     */
    override fun onCreateTasks(parent: CompositeTask) {
        val load = context.contentLoad()
        if (load != null) {
            val task = LoadTask(load)
            task.setOnFinishCallbackFun {
                addHudLayer(load, this, parent, it)
            }
            parent.add(task)
        }


    }

    override fun playShot(shotId: String, callback: () -> Unit) {
        // A shot resets the life animator and then calls back at once.
        life.landscapeAnimator.reset()
        callback()
    }

    override fun playTrack(trackId: String) {
        life.landscapeAnimator.applyTrack(trackId)
    }

    override fun onInfoChanged(delta: LandscapeInfoDelta) {
        // Info changes refresh the life part and reread showActorTrace, so a change to customJson
        // takes effect without rebuilding.
        life.refreshHelper()
        readActorTraceFlag()

    }

    override fun getActions(): List<Any> {
        return layerSet.getActions()
    }

    override fun getStateId(): Long {
        // The state id is the life part's spine manager id, so it is available only after doInit.
        return this.life.spineManagerId
    }
}
