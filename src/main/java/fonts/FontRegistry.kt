package fonts

/** The fonts the engine draws text with. */
object FontRegistry {
    fun getDefaultFont(): String = "sans-serif"
}
