package app.actor

/** The distances of the village's hills, nearest last: hill1 first. */
object HillHeights {
    val heights: List<Float> = listOf(2000f, 1800f, 1600f)
}
