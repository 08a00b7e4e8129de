/*
 * Configures a pond water surface as a LandscapePart of kind WATER. It uses one animated Sheet
 * and, when the part has a reflection, a narrower and slower clone of that sheet. Wave amplitude
 * and alpha are recomputed from the context's wind speed each time applyWaterSheet or
 * updateWaterSheet runs. attachTopReflection links a sibling display object as the top reflection.
 */
package app.actor

import app.interpolation.LinearInterpolator2
import app.interpolation.Point2
import dpi.DpiScale
import geometry.FloatMath
import parts.LandscapePart
import parts.PartKind
import parts.Sheet
import util.PathUtils
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle
import kotlin.math.abs

class PondWaterPart : LandscapePart("pond_water/water_part", null) {
    /**
     * Amplitude by wind magnitude: 0.002 when calm, rising to 0.004 at wind 10 and dropping to
     * 0.001 at wind 15.
     */
    private val amplitudeCurve =
        LinearInterpolator2(
            arrayOf(
                Point2(0.0f, 0.002f),
                Point2(10.0f, 0.004f),
                Point2(15.0f, 0.001f)
            )
        )

    init {
        setPartKind(PartKind.WATER)
    }

    /**
     * Only the magnitude of the wind counts, so calm water sits at alpha 0.4 and a wind of 20
     * gives 0.7.
     */
    private val waterAlpha: Float
        get() = FloatMath.mapRange(abs(getContext().getWindSpeed()), 0f, 20f, 0.4f, 0.7f)

    private val waveAmplitude: Float
        get() {
            val seasonContext = getContext()
            val day = seasonContext.getWindSpeed()
            // Frozen water gets no waves at all. Otherwise a wind of 10 takes 0.004 from the
            // curve, which the scale below turns into 0.00012.
            if (isFrozen()) return 0f
            val waveAmplitude = amplitudeCurve.interpolate(abs(day)) as Float
            return waveAmplitude * 0.03f
        }

    override fun initSheets() {
        val scale = getScale()
        sheets().setBounds(
            Rectangle(
                bounds.x * scale,
                bounds.y * scale,
                bounds.width * scale,
                bounds.height * scale
            )
        )
        setRenderSize(1040f, 1140f)
        val renderTarget = DpiScale.getInstance().getStage().getRenderer().getRenderTarget()
        val sheet = Sheet(renderTarget)
        sheets().addSheet(sheet)
        sheet.setSpacing(5f * scale)
        sheet.frameDuration = 1800L
        sheet.speed = 120f
        sheet.setWavelength(120f)
        sheet.setHeight(210f * scale)
        sheet.setX(165f * scale)
        // A width of 330 * scale matches the width of bounds, so the sheet spans the scaled part.
        sheet.setWidth(330.toFloat() * scale)
        sheet.setDepth(300f)
        sheet.setLength(920f)
        if (hasReflection) {
            val clone = cloneSheet(sheet)
            clone.setWidth(40f * scale)
            clone.setLength(920f)
            clone.speed = 20f
            sheets().addReflection(clone)
        }
    }

    override fun applyWaterSheet(msheet: Sheet) {
        val amplitude = waveAmplitude
        // Sets 2.5 times the amplitude that updateWaterSheet uses, so a wind of 10 gives 0.0003
        // here against 0.00012 there.
        msheet.setAmplitude(amplitude * 2.5f)
        msheet.setAlpha(waterAlpha)
    }

    override fun updateWaterSheet() {
        val sheet = checkNotNull(sheets().currentSheet())
        sheet.setAmplitude(waveAmplitude)
        sheet.setAlpha(waterAlpha)
    }

    override fun attachTopReflection() {
        super.attachTopReflection()
        val stage = checkNotNull(dob).requireParent()
        val iter = stage.children.iterator()
        val topReflection = PathUtils.hashName("topReflection")
        var child: DisplayObject? = null
        // child is reset to null after each mismatch. After the loop it is non-null only when a
        // sibling with the topReflection name hash was found.
        while (iter.hasNext()) {
            child = iter.next() as DisplayObject
            if (child.nameHash == topReflection) break
            child = null
        }
        if (child != null) {
            sheets().setTopReflection(child)
            // 1140 matches the render height set in initSheets.
            setReflectionY(1140f)
        }
    }
    companion object {
        private val bounds = Rectangle(0f, 0f, 330f, 40f)
    }
}
