package animation

/** Animation names of the skeletons with hands and a head that turns (the villagers). */
object HandHeadAnimations {
    /** Head turns: left, back to the centre, right, and further right over the shoulder. */
    val head = listOf("head/left", "head/center", "head/right", "head/right_back")

    /** Ways in through the door: the scene with the door, and straight in. */
    fun homeIn() = listOf("home_in/scene", "home_in/direct", "home_in/direct_2")

    /** The walks that the hands follow: straight, into the scene and out of it. */
    fun moveAnimations() = listOf("walk/0", "walk/45", "walk/from_45")
}
