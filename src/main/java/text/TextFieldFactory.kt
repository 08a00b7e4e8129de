package text

/** Makes the text fields of the display tree. */
object TextFieldFactory {
    fun create(format: TextFormat): TextField = TextField(format)
}
