/*
 * Writes X and Z into the actor's move offset and finishes within start. The Int and Vector2
 * constructors reduce to the same two floats.
 */
package action

import app.math.Vector2

class SetOffsetCommand(private val offsetX: Float, private val offsetZ: Float) : Command() {
    override val description: String
        get() = "setOffsetXZ($offsetX,$offsetZ)"

    override fun start() {
        character.moveOffset.set(offsetX, offsetZ)
        finish()
    }

    constructor(x: Int, z: Int) : this(x.toFloat(), z.toFloat())

    constructor(v: Vector2) : this(v.data[0], v.data[1])
}
