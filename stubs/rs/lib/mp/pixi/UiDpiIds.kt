// Stand-in for the renderer (not the real engine): the names of the dpi ids 0 to 4.
package rs.lib.mp.pixi

object UiDpiIds {
    private val ids = listOf("ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi")

    fun allIds(): List<String> = ids
}
