package app.animations

/** Animation names and slots of the grandpa's skeleton. */
object HandHeadAnimations {
    /** Out of the house: happy, sad, as usual. */
    val homeOutAnims = listOf("home_out/happy", "home_out/sad", "home_out/default")

    /**
     * Into the house: through the scene with the door, as usual (two skeleton versions), happy,
     * sad, and through the scene with the pig.
     */
    val homeInAnims = listOf("home_in/scene", "home_in/default", "home_in/default_2", "home_in/happy", "home_in/sad", "home_in/scene_pig")

    /** Slots that show only in winter. */
    val colorSlots = listOf("winter_hat", "winter_scarf")
}
