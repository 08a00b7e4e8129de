package home

/** The grandma's ways out of and into the house. */
object HomeAnimations {
    val homeInAnimations = listOf("home_in/default")

    /** Out walking, out running (this one flips her round at its "flip" event). */
    val homeOutAnimations = listOf("home_out/default", "home_out/default2")
}
