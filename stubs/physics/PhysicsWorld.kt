// Stand-in for the native 2D physics engine (not the real engine): spaces, bodies and joints
// reached by their ids, moved by a small Verlet integration. Each body has its own gravity (y
// points down), the wind of its space acts on it by its wind factor, torque turns it, and
// distance joints between points of two bodies are kept by repeated relaxation.
package physics

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class PhysicsWorld {
    private class Space {
        var windX = 0f
        var windY = 0f
    }

    private class Body(val space: Long, var x: Float, var y: Float, mass: Float) {
        val invMass = if (mass > 0f) 1f / mass else 0f
        var px = x
        var py = y
        var angle = 0f
        var pangle = 0f
        var gravityX = 0f
        var gravityY = 0f
        var windFactor = 0f
        var damping = 0f
        var angularDamping = 0f
        var torque = 0f
        val inertia = if (mass > 0f) mass * 100f else 0f
    }

    private class Joint(val a: Long, val ax: Float, val ay: Float, val b: Long, val bx: Float, val by: Float, val length: Float) {
        var factor = 1f
    }

    private var nextId = 1L
    private val spaces = HashMap<Long, Space>()
    private val bodies = LinkedHashMap<Long, Body>()
    private val joints = LinkedHashMap<Long, Joint>()

    fun createSpace(): Long = nextId++.also { spaces[it] = Space() }

    fun setWind(space: Long, x: Float, y: Float) {
        val s = spaces[space] ?: return
        // A wind not known blows not at all.
        s.windX = if (x.isNaN()) 0f else x
        s.windY = if (y.isNaN()) 0f else y
    }

    /** A body at x, y; a mass of 0 makes it stay where it is put. */
    fun createBody(space: Long, x: Float, y: Float, mass: Float, gravityX: Float, gravityY: Float, windFactor: Float, damping: Float): Long {
        val body = Body(space, x, y, mass)
        body.gravityX = gravityX
        body.gravityY = gravityY
        body.windFactor = windFactor
        body.damping = damping
        return nextId++.also { bodies[it] = body }
    }

    fun removeBody(id: Long) {
        bodies.remove(id)
        joints.values.removeAll { it.a == id || it.b == id }
    }

    /** Puts the body there, at rest. */
    fun setBodyPosition(id: Long, x: Float, y: Float) {
        val b = bodies[id] ?: return
        b.x = x
        b.y = y
        b.px = x
        b.py = y
    }

    fun setBodyAngle(id: Long, angle: Float, angularDamping: Float) {
        val b = bodies[id] ?: return
        b.angle = angle
        b.pangle = angle
        b.angularDamping = angularDamping
    }

    fun getBodyX(id: Long): Float = bodies[id]?.x ?: 0f

    fun getBodyY(id: Long): Float = bodies[id]?.y ?: 0f

    fun getBodyAngle(id: Long): Float = bodies[id]?.angle ?: 0f

    /** Torque for the next step. */
    fun applyTorque(id: Long, torque: Float) {
        bodies[id]?.let { it.torque += torque }
    }

    /** Keeps the point (ax, ay) of body a, turned with it, and the point (bx, by) of b at the length apart. */
    fun createJoint(a: Long, ax: Float, ay: Float, b: Long, bx: Float, by: Float, length: Float): Long =
        nextId++.also { joints[it] = Joint(a, ax, ay, b, bx, by, length) }

    /** The joint's length as a share of the length it was made with. */
    fun setJointLengthFactor(id: Long, factor: Float) {
        joints[id]?.factor = factor
    }

    fun removeJoint(id: Long) {
        joints.remove(id)
    }

    fun step(space: Long, dt: Float) {
        val s = spaces[space] ?: return
        if (dt <= 0f) return
        for (b in bodies.values) {
            if (b.space != space || b.invMass == 0f) continue
            val ax = b.gravityX + s.windX * b.windFactor
            val ay = b.gravityY + s.windY * b.windFactor
            val keep = (1f - b.damping * dt).coerceIn(0f, 1f)
            val nx = b.x + (b.x - b.px) * keep + ax * dt * dt
            val ny = b.y + (b.y - b.py) * keep + ay * dt * dt
            b.px = b.x
            b.py = b.y
            b.x = nx
            b.y = ny
            val keepA = (1f - b.angularDamping * dt).coerceIn(0f, 1f)
            val na = b.angle + (b.angle - b.pangle) * keepA + b.torque / b.inertia * dt * dt
            b.pangle = b.angle
            b.angle = na
            b.torque = 0f
        }
        repeat(ITERATIONS) {
            for (j in joints.values) relax(j, space)
        }
    }

    private fun relax(j: Joint, space: Long) {
        val a = bodies[j.a] ?: return
        val b = bodies[j.b] ?: return
        if (a.space != space || b.space != space) return
        val w = a.invMass + b.invMass
        if (w == 0f) return
        val (pax, pay) = point(a, j.ax, j.ay)
        val (pbx, pby) = point(b, j.bx, j.by)
        val dx = pbx - pax
        val dy = pby - pay
        val d = sqrt(dx * dx + dy * dy)
        val rest = j.length * j.factor
        val diff = if (d > 1e-6f) (d - rest) / d else 0f
        if (d <= 1e-6f && rest > 0f) return
        a.x += dx * diff * a.invMass / w
        a.y += dy * diff * a.invMass / w
        b.x -= dx * diff * b.invMass / w
        b.y -= dy * diff * b.invMass / w
    }

    private fun point(b: Body, x: Float, y: Float): Pair<Float, Float> {
        val c = cos(b.angle)
        val s = sin(b.angle)
        return Pair(b.x + x * c - y * s, b.y + x * s + y * c)
    }

    companion object {
        private const val ITERATIONS = 8
    }
}
