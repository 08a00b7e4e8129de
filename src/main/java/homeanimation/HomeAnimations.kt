package homeanimation

/** The ways out of the house that the hand animations follow. */
object HomeAnimations {
    fun variants() = home.HomeAnimations.homeOutAnimations
}
