/*
 * Shows the current location's name as a text label on the "light" layer. doInit builds a text
 * field from the stage's text format, scaled so it draws at size 14 times the part scale, and adds
 * it to the container. doLayout sets the text, centers it in a 201.5 × 18.95 area and tints it for
 * the time of day. doDispose removes the field.
 */
package app.street

import color.ColorUtil
import core.UpdateDelta
import parts.LandscapePart
import text.TextField
import text.TextFieldFactory

class ValueLabel(path: String, zOrder: Float) : LandscapePart(path, zOrder) {

    private lateinit var myTxt: TextField

    private var textScale = 1f

    init {
        layerName = "light"
    }

    override fun doDispose() {
        container.removeChild(myTxt)
        super.doDispose()
    }

    override fun doUpdate(delta: UpdateDelta) {
        super.doUpdate(delta)
    }

    override fun doLayout() {
        super.doLayout()
        var locationInfo = context.getLocation().locationInfo
        // Falls back to "?" when there is no location info.
        val text = locationInfo?.getName() ?: "?"
        myTxt.setText(text)

        // Center the text inside a 201.5 x 18.95 area
        val w = scale * 201.5f
        // Centers by the scaled size; with scale 1, width 100 and textScale 0.5, x = 100.75 − 25 =
        // 75.75.
        myTxt.x = w / 2 - myTxt.width * textScale / 2
        val h = scale * 18.95f
        myTxt.y = h / 2 - myTxt.height * textScale / 2
        // Grey tint first, then the light matrix for the time of day is combined into it.
        val a = myTxt.requestColorTransform()
        ColorUtil.tint(a, 0x777777)
        context.findColorTransform(colorMatrix, timeOfDay, "light")
        ColorUtil.combine(a, colorMatrix)
        myTxt.colorTransform = a
    }

    /**
     * Reused on each layout as the target that findColorTransform fills.
     */
    private var colorMatrix: FloatArray = ColorUtil.createColorMatrix()

    override fun doInit() {
        var info = checkNotNull(stage.landscapeInfo.textDescriptor)

        var format = info.getFormat()
        myTxt = TextFieldFactory.create(format)


        val labelSize = 14
        var defaultSize = format.getSize()


        // With part scale 1 and a format size of 28, textScale is 14 / 28 = 0.5.
        textScale = labelSize * scale / defaultSize
        myTxt.scaleX = textScale
        myTxt.scaleY = textScale

        myTxt.setAlign(4)
        // The width is divided by textScale because the field itself is scaled by textScale.
        myTxt.setMaxWidth(1.5f * scale / textScale)

        myTxt.color = 0x777777
        container.addChild(myTxt)
        super.doInit()
    }
}
