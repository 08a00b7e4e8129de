package text

object PathUtils {
    /** The numbered part of a sound name, two digits at least: 5 gives "05". */
    @JvmStatic
    fun idToName(id: Int): String = if (id in 0..9) "0$id" else id.toString()
}
