/*
 * Runs a grandpa character who flies a kite. It builds a textured rhombus kite and three rope
 * paths as child actors, then moves them through queued command states. UnrollState creates
 * physics bodies and joints for the kite and ropes, then lengthens the joints over time.
 * RollUpState shortens the joints, removes the physics and eases the kite back onto the
 * "center_obj" bone. Between those, onUpdate either steers the simulated kite with wind and torque
 * or, when there is no physics, holds the kite on the bone; shapesCreated, joints and rollAmount
 * are shared by the states and helpers.
 */
package app.grandpa

import action.Command
import action.EndAction
import action.RouteToNodeAction
import action.SetModeRunAction
import action.SetModeWalkAction
import action.ThinkingCommand
import action.WaitDoorAction
import color.ColorUtil
import app.actor.HandHeadActor as HumanActor
import app.math.Interpolation
import app.math.Vector2
import app.time.TimeUtils
import physics.PhysicsPlayController
import rs.lib.mp.pixi.Convex
import rs.lib.mp.pixi.Path
import rs.lib.mp.pixi.TaskLoader
import actor2.SpineLandscapeActor
import geometry.AlignMath
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

class GrandpaKite(controller: GameController, actor: SpineLandscapeActor, i: Int) : UmbrellaActor("grandpa_kite", controller, actor, i) {

    private lateinit var kiteActor: LandscapeActor
    private lateinit var ropeActor: LandscapeActor
    private lateinit var freeRopeActor1: LandscapeActor
    private lateinit var freeRopeActor2: LandscapeActor
    /**
     * Holds every child actor built in onBeforeStart, so onUpdate can copy the color transform
     * onto each and onDispose can dispose each.
     */
    private val actors = mutableListOf<LandscapeActor>()
    private var shapesCreated = false
    /**
     * Joint ids returned by addRopeShape; applyJointLengthFactor walks this list, so it does
     * nothing while the list is empty, before createShapes or after removeShapes.
     */
    private val joints = mutableListOf<Number>()
    private var kiteTextures: TaskLoader? = null

    /**
     * Each state class is registered with a factory, so queueByClass can create a fresh instance
     * from the class alone.
     */
    init {
        getCommandRegistry().register(UnrollState::class) { UnrollState() }
        getCommandRegistry().register(RollUpState::class) { RollUpState() }
        getCommandRegistry().register(ShowKiteState::class) { ShowKiteState() }
    }

    /**
     * Always returns variant 0.
     */
    override fun getRandomVariant(): Int {
        return 0
    }

    override fun onBeforeStart() {
        super.onBeforeStart()

        // Rhombus vertices relative to the kite origin; index 2 at (0, 60) is the bottom tip,
        // which is used below and in createShapes as the point where the ropes attach.
        var p = arrayOf(
            Vector2(0f, -33f), Vector2(22f, 0f), Vector2(0f, 60f), Vector2(-22f, 0f) )
        var polygon = Convex()
        polygon.setColor(0xffffff);
        polygon.setPoints(p);

        // Making 2D UV
        var uvs = arrayOf(
            Vector2(0.5f, 0f), Vector2(1f, 0.3548387f), Vector2(0.5f, 1f), Vector2(0f, 0.3548387f) )
        // U maps x from -22..22 onto 0..1 and V maps y from -33..60 onto 0..1, so the side
        // vertices at y = 0 get V = 33/93 ≈ 0.3548.
        polygon.setUvs(uvs)

        kiteActor = LandscapeActor(landscapeView, polygon)
        actor.addChild(kiteActor)
        actors.add(kiteActor)

        kiteActor.isZOrderUpdateEnabled = true
        kiteActor.isVisible = false
        kiteActor.coordinateSpace = 1
        kiteActor.worldX = actor.worldX
        // Puts the bottom tip at y = -300: with the tip at y = 60, worldY becomes -360.
        kiteActor.worldY = -300f - polygon.getPoints()[2].getCoords()[1]
        kiteActor.worldZ = actor.worldZ
        kiteActor.rotation = 0f

        // point up
        var points = ArrayList<Vector2>()
        var k = 0
        var offset = 50
        var len = 15
        // Fifteen initial rope points run straight up from worldY - 50 to worldY - 330 in steps of
        // 20; createShapes overwrites them by index and relies on this count of 15.
        while (k < len) {
            var x = actor.worldX
            var y = actor.worldY - offset - k*20
            points.add(Vector2(x, y))
            k++
        }
        var path = Path()
        path.setColor(0xffffff)
        path.setLineWidth(1f);
        path.setSegmentCount(4)
        path.setPoints(points.toTypedArray());
        ropeActor = LandscapeActor(landscapeView, path)
        actor.addChild(ropeActor)
        actors.add(ropeActor)
        ropeActor.isZOrderUpdateEnabled = true
        ropeActor.isVisible = false
        ropeActor.coordinateSpace = 1
        ropeActor.worldX = 0f
        ropeActor.worldY = 0f
        ropeActor.worldZ = actor.worldZ

        points = ArrayList<Vector2>()
        k = 0
        len = 8
        offset = 36
        // Eight points step 36 units down from the kite tip, from y = -300 to -48; createShapes
        // later collapses them all onto the tip.
        while (k < len) {
            var x = kiteActor.worldX + polygon.getPoints()[2].getCoords()[0]
            var y = kiteActor.worldY + polygon.getPoints()[2].getCoords()[1] + k*offset
            points.add(Vector2(x, y))
            k++
        }
        var path1 = Path(true)
        path1.setColor(0xffffff)
        path1.setLineWidth(4f)
        path1.setSegmentCount(4)
        path1.setPoints(points.toTypedArray());
        freeRopeActor1 = LandscapeActor(landscapeView, path1)
        actor.addChild(freeRopeActor1)
        actors.add(freeRopeActor1)
        freeRopeActor1.isZOrderUpdateEnabled = true
        freeRopeActor1.isVisible = false
        freeRopeActor1.coordinateSpace = 1
        freeRopeActor1.worldX = 0f
        freeRopeActor1.worldY = 0f
        freeRopeActor1.worldZ = actor.worldZ

        points = ArrayList<Vector2>()
        k = 0
        len = 8
        offset = 24
        // Uses the same layout with 24-unit steps, reaching y = -132.
        while (k < len) {
            var x = kiteActor.worldX + polygon.getPoints()[2].getCoords()[0]
            var y = kiteActor.worldY + polygon.getPoints()[2].getCoords()[1] + k*offset
            points.add(Vector2(x, y))
            k++
        }
        var path2 = Path(true)
        path2.setColor(0xffffff)
        path2.setLineWidth(4f)
        path2.setSegmentCount(4)
        path2.setPoints(points.toTypedArray());
        freeRopeActor2 = LandscapeActor(landscapeView, path2)
        actor.addChild(freeRopeActor2)
        actors.add(freeRopeActor2)
        freeRopeActor2.isZOrderUpdateEnabled = true
        freeRopeActor2.isVisible = false
        freeRopeActor2.coordinateSpace = 1
        freeRopeActor2.worldX = 0f
        freeRopeActor2.worldY = 0f
        freeRopeActor2.worldZ = actor.worldZ

        // Textures load asynchronously, so the kite and both free ropes draw untextured until the
        // finish listener runs; the main rope path gets no texture here.
        var task = TaskLoader(landscape.getRenderer(), "${landscape.resourcePath()}/kite", 4)
        kiteTextures = task
        task.onFinishSignal.addListener {
            var atlas = task.getAtlas()
            var rs = atlas.getTexture("rhomb_classic")
            polygon.setTexture(rs)

            var rs1 = atlas.getTexture("rope1")
            path1.setTexture(rs1)
            var rs2 = atlas.getTexture("rope2")
            path2.setTexture(rs2)
        }
        task.start()
    }

    override fun onDispose() {
        super.onDispose()
        joints.clear()
        for (a in actors) {
            a.dispose()
        }
        actors.clear()
        kiteTextures?.dispose()
    }

    override fun onStarted() {
        queueByClass(UmbrellaActor.GrandpaSkelState::class)
        queueByClass(UmbrellaActor.SkinDefaultState::class)
        // With flag 1 the actor is placed at nav node 2, using the node's two coordinates as
        // worldX and worldZ, and only shows the kite. Otherwise it first waits for the door, shows
        // the kite and walks out of home. Both branches then turn and unroll.
        if (hasFlag(1)) {
            var nodePosition = navGraph.getNode(2).getPosition()
            actor.worldX = nodePosition.getCoords()[0]
            actor.worldZ = nodePosition.getCoords()[1]
            queueByClass(ShowKiteState::class)

        } else {
            queueByClass(WaitDoorAction::class)
            queueByClass(ShowKiteState::class)
            queueByClass(HumanActor.HomeOutAction::class, 0)
        }
        queueByClass(HumanActor.TurnAction::class, 0)
        queueByClass(UnrollState::class)
        super.onStarted()
    }

    override fun onUpdate(deltaMs: Long) {
        super.onUpdate(deltaMs)
        if (shapesCreated) {
            val windSpeed = landscape.getContext().getWindSpeed()
            val world = PhysicsPlayController.getEngine().getWorld()
            // Wind is horizontal only, scaled by 50 from the context wind speed.
            world.setWind(landscape.getPhysicsSpace().getHandle(), windSpeed * 50f, 0f)
            val d = spineObject.getBonePosition("object_l")
            // The rope's first body is pinned every frame to the "object_l" bone, the same point
            // createShapes starts the rope from, so the rope follows the animation.
            world.setBodyPosition(ropeActor.physicsBody[0].toLong(), d.getCoords()[0], d.getCoords()[1])
            // normalize rotation to [-PI, PI)
            var q = (kiteActor.rotation + PI.toFloat()) % (2*PI.toFloat())
            if (q < 0) q += 2*PI.toFloat();
            q -= PI.toFloat()
            // da pulls |q| toward PI/2 on whichever side q lies. For example, q = 1.0 gives da ≈
            // 0.571 and a torque of about 51.4, while q = 2.0 gives da ≈ -0.429 and pushes back.
            // At q = 0, sign returns 0 and no torque is applied.
            var da = sign(q) * (PI.toFloat() / 2 - abs(q))
            kiteActor.applyTorque(da*90f)

        } else if (currentCmdType != RollUpState::class) {
            val d = spineObject.getBonePosition("center_obj")
            kiteActor.worldX = d.getCoords()[0]
            kiteActor.worldY = d.getCoords()[1]
            kiteActor.worldZ = actor.worldZ
            kiteActor.rotation = maxSwingAngle * -AlignMath.directionOf(actor.direction)
        }
        // Copies the main actor's color transform onto every child actor each frame, so tinting
        // also applies to the kite and ropes.
        for (a in actors) {
            ColorUtil.copyTransform(actor.content.requestColorTransform(), a.content.requestColorTransform())
        }
    }


    override fun onInit() {
        val time = landscape.context.clock.getTime()
        // Uses the fractional hour: 18:30 gives 18 + 30/60 = 18.5 > 18, which walks to node 2,
        // rolls up and goes home before ending. Exactly 18:00 gives 18, which takes the day branch
        // and runs to node 9, then node 3.
        if (TimeUtils.hourOf(time) + TimeUtils.toMinutes(time) % 60 / 60f > 18f) {
            queueByClass(SetModeWalkAction::class)
            queueByClass(RouteToNodeAction::class, 2)
            queueByClass(RollUpState::class)
            queueByClass(WaitDoorAction::class)
            queueByClass(HumanActor.HomeInAction::class)
            queueByClass(EndAction::class)
        } else {
            queueByClass(SetModeRunAction::class, this)
            queueByClass(RouteToNodeAction::class, 9)
            queueByClass(RouteToNodeAction::class, 3)
        }
    }

    /**
     * Accumulated dt reused by UnrollState and RollUpState, each of which resets it in start.
     */
    private var rollAmount = 0f

    inner class UnrollState() : Command() {
        private val stateName = "unroll"
        override val description: String get() {
            return stateName
        }
        override fun start() {
            rollAmount = 0f
            // Physics is created here and the joints are set to length factor 0 before any
            // ramping.
            createShapes()
            applyJointLengthFactor(0f);
            this@GrandpaKite.playAnimation(0, "stand", true)
        }

        override fun update(dt: Float) {
            rollAmount += dt
            // Ramps the factor linearly over 5 units of dt: a rollAmount of 2.5 gives 0.5, and
            // from 5 on it stays 1.
            val targetLengthFactor = min(max(rollAmount / 5, 0f), 1f)
            applyJointLengthFactor(targetLengthFactor);

            val isFinished = rollAmount >= 5f
            advanceState(dt) {isFinished}
        }
    }

    inner class RollUpState() : Command() {
        private val stateName = "rollUp"
        override val description: String get() {
            return stateName
        }

        override fun start() {
            rollAmount = 0f
            this@GrandpaKite.playAnimation(0, "stand", true)
        }

        override fun update(dt: Float) {
            rollAmount += dt
            val q = rollAmount / 5
            // Mirrors UnrollState: a rollAmount of 1 gives 1 - 0.2 = 0.8.
            val targetLengthFactor = 1f - min(max(q, 0f), 1f)
            applyJointLengthFactor(targetLengthFactor);

            // At 5 the physics is torn down; joints is then empty, so later applyJointLengthFactor
            // calls do nothing.
            if (shapesCreated && rollAmount >= 5f) {
                removeShapes()
            }
            var isFinished = false
            if (!shapesCreated) {
                val d = spineObject.getBonePosition("center_obj")
                var a2 = maxSwingAngle
                var angle = a2 * -AlignMath.directionOf(this@GrandpaKite.actor.direction)
                // Exponential easing toward the bone: with dt = 0.1, the remaining gap is
                // multiplied by exp(-0.4) ≈ 0.67 on each update.
                kiteActor.worldX = d.getCoords()[0] + (kiteActor.worldX - d.getCoords()[0])* exp(-dt * 4)
                kiteActor.worldY = d.getCoords()[1] + (kiteActor.worldY - d.getCoords()[1])* exp(-dt * 4)
                kiteActor.rotation = Interpolation.lerp(angle, kiteActor.rotation, exp(-dt * 4))
                // Finished needs the position within 1 unit on both axes and the rotation within 1
                // radian of the swing angle. Until then the state keeps easing.
                isFinished =  abs(kiteActor.worldX - d.getCoords()[0]) < 1 && abs(kiteActor.worldY - d.getCoords()[1]) < 1 && abs(kiteActor.rotation - angle) < 1
            }
            advanceState(dt) { isFinished }
        }

    }

    inner class ShowKiteState() : Command() {
        private val stateName = "showKite"
        override val description: String get() {
            return stateName
        }

        /**
         * Makes the kite visible and queues ThinkingCommand; this state overrides no update.
         */
        override fun start() {
            kiteActor.isVisible = true
            queueByClass(ThinkingCommand::class)
        }
    }

    companion object {
        // 40 degrees in radians
        val maxSwingAngle = 0.6981317f
    }

    private fun createShapes() {
        // Repeat calls do nothing until removeShapes resets the flag.
        if (shapesCreated) return

        shapesCreated = true
        var convex = kiteActor.content as Convex
        kiteActor.addConvexShape(3f, 0.5f, 1f, 0.3f, -1.2f, -25f)

        val d = spineObject.getBonePosition("object_l")
        val pos = kiteActor.worldPositionXY
        // pos1 is the kite's bottom tip in world space: the tip offset (0, 60), rotated by the
        // kite's rotation, added to the kite's position.
        val pos1 = pos.add(convex.getPoints()[2].rotate(kiteActor.rotation))

        var path = ropeActor.content as Path

        var k = 0;
        var len = 15
        while (k < len) {
            // Spreads the 15 points evenly from the bone to the tip: k = 0 lands on the bone, k =
            // 7 halfway and k = 14 on the tip.
            path.getPoints()[k] = d.add(pos1.sub(d).times(k / (len - 1).toFloat()))
            k++
        }

        ropeActor.isVisible = true
        joints.addAll(ropeActor.addRopeShape(path.getLength(), 0.1f, Vector2(0f, 10f), 0f, true, true))
        // The ball joint ties the rope's last point, index len - 1, to the kite tip, while
        // onUpdate pins the rope's first body to the bone.
        kiteActor.addJointBall(ropeActor, 0, len - 1, convex.getPoints()[2], Vector2(0f, 0f))

        var path1 = freeRopeActor1.content as Path
        // Each free rope starts collapsed onto the tip with twice the main rope's length and is
        // jointed at its first point, so it hangs from the tip.
        path1.getPoints().fill(pos1);
        freeRopeActor1.isVisible = true
        joints.addAll(freeRopeActor1.addRopeShape(path.getLength()*2, 0.1f, Vector2(0f, 18f), 1.3f, true))
        kiteActor.addJointBall(freeRopeActor1, 0, 0, convex.getPoints()[2], Vector2(0f))

        var path2 = freeRopeActor2.content as Path
        path2.getPoints().fill(pos1);
        freeRopeActor2.isVisible = true
        joints.addAll(freeRopeActor2.addRopeShape(path.getLength()*2, 0.1f, Vector2(0f, 12f), 1.3f, true))
        kiteActor.addJointBall(freeRopeActor2, 0, 0, convex.getPoints()[2], Vector2(0f))

    }

    /**
     * Clears the joint ids and physics shapes and hides the ropes; the kite itself stays visible.
     */
    private fun removeShapes() {
        joints.clear()
        kiteActor.removeShape()
        ropeActor.removeShape()
        freeRopeActor1.removeShape()
        freeRopeActor2.removeShape()

        freeRopeActor1.isVisible = false
        freeRopeActor2.isVisible = false
        freeRopeActor1.isVisible = false
        ropeActor.isVisible = false

        shapesCreated = false
    }

    /**
     * Applies the same factor to every stored joint id; an empty list makes this a no-op.
     */
    private fun applyJointLengthFactor(targetLengthFactor: Float) {
        val world = PhysicsPlayController.getEngine().getWorld()
        for (id in joints) {
            world.setJointLengthFactor(id.toLong(), targetLengthFactor)
        }
    }

}
