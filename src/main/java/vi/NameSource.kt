package vi

/** The names of the street's vehicle sounds (horns), by index. */
object NameSource {
    private val names = arrayOf("horn-01", "horn-02", "horn-03", "horn-04", "horn-05", "horn-06")

    @JvmStatic
    fun sound(index: Int): String = names[index]

    @JvmStatic
    fun sounds(): Array<String> = names.copyOf()
}
