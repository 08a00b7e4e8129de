package app.street.vehicle

/** The body colours (RGB) that each car model comes in. */
object CopyrightBar {
    @JvmStatic
    fun mustangColors() = intArrayOf(0xb22222, 0x1c3f94, 0xf2f2f2, 0x222222, 0xe8b923)

    @JvmStatic
    fun pobedaColors() = intArrayOf(0x4a5d4f, 0x2f3b52, 0x8c8c84, 0x5b3a29)

    @JvmStatic
    fun taxiColors() = intArrayOf(0xffffff, 0x333333, 0x6b8e23)

    @JvmStatic
    fun bugColors() = intArrayOf(0x87ceeb, 0xf4a460, 0xff6347, 0x9acd32, 0xfffacd)
}
