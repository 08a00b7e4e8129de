package parts

/**
 * The smoke of a chimney: a "smoke" part of the building, at (x, y) of the building's sprite and at
 * the building's distance.
 */
object Chimney {
    fun attach(building: SpritePart, x: Float, y: Float, distance: Float) {
        val smoke = SpritePart("smoke", distance)
        smoke.x = x
        smoke.y = y
        building.addPart(smoke)
    }
}
