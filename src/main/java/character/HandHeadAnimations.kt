package character

/** The head animations of the villagers, by name. */
object HandHeadAnimations {
    val names = animation.HandHeadAnimations.head
}
