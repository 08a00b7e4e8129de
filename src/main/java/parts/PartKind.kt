package parts

/** What a landscape part shows: plain ground, or water that ripples and reflects. */
enum class PartKind {
    GROUND,
    WATER
}
