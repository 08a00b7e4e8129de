package man

/** A woman's body; her hair variants. */
class WomanBody : PedestrianBody(0x9b3b6b) {
    companion object {
        @JvmStatic
        fun variantA(): Int = 1

        @JvmStatic
        fun variantB(): Int = 2
    }
}
