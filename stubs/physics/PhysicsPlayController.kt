// Stand-in for the native 2D physics engine that the kite's sail and ropes run on (not the real
// engine): one engine with one world, reached as the app's code reaches it.
package physics

object PhysicsPlayController {
    private val engine = PhysicsEngine()

    fun getEngine(): PhysicsEngine = engine
}
