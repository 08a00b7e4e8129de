package man

/** Traits of a person, by number: e.g. 6, the person likes to stop at the street's spots. */
object PersonTraits {
    fun hasTrait(man: Pedestrian, trait: Int): Boolean = man.traits and (1 shl trait) != 0
}
