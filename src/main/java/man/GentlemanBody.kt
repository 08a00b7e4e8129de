package man

/** A gentleman's body; his hair variants. */
class GentlemanBody : PedestrianBody(0x3b4a6b) {
    companion object {
        @JvmStatic
        fun variantA(): Int = 1

        @JvmStatic
        fun variantB(): Int = 2

        @JvmStatic
        fun variantC(): Int = 3
    }
}
