package mountain

import parts.SpritePart

/**
 * A mountain of the landscape: the symbol named [name], [distanceMeters] away. A fixed mountain
 * stays where it is when the view is panned (it is too far away to move).
 */
class MountainSprite(name: String, height: Float) : SpritePart(name, height) {
    @JvmField
    var fixed = false

    var distanceMeters = height
}
