// Stand-in for the native 2D physics engine (not the real engine): it holds the world.
package physics

class PhysicsEngine {
    private val world = PhysicsWorld()

    fun getWorld(): PhysicsWorld = world
}
