package parts

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle

/**
 * The water of a water part: its sheets (the first is the one the wind moves, [currentSheet]) and
 * their reflections, within bounds, drawn at a render size; the reflection starts at reflectionY
 * below the object that reflects on the top of the water.
 */
class WaterSheets {
    val sheets = ArrayList<Sheet>()
    val reflections = ArrayList<Sheet>()
    var bounds = Rectangle(0f, 0f, 0f, 0f)
        private set
    var renderWidth = 0f
    var renderHeight = 0f
    var reflectionY = 0f
    var topReflection: DisplayObject? = null
        private set

    fun setBounds(value: Rectangle) {
        bounds = value
    }

    fun addSheet(sheet: Sheet) {
        sheets.add(sheet)
    }

    fun addReflection(sheet: Sheet) {
        reflections.add(sheet)
    }

    fun currentSheet(): Sheet? = sheets.firstOrNull()

    fun setTopReflection(value: DisplayObject) {
        topReflection = value
    }
}
