package parts

import app.landscape.download.LandscapeComponent
import core.UpdateDelta
import rs.lib.mp.pixi.DisplayObject
import season.SeasonInfo.Season
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

/**
 * A part of a landscape drawn by the display object at its path in its parent's container. It is
 * laid out when it is attached and updated on every change of the landscape context; parts with
 * a z-order are drawn in that order among their siblings (higher first, farther away).
 */
open class LandscapePart(path: String, zOrder: Float?) : LandscapeComponent(path) {
    private var zOrder: Float? = zOrder
    private var partKind = PartKind.GROUND

    /** The layer (e.g. "light") whose colour the part takes; null: the part's own. */
    var layerName: String? = null

    /** The display object the part stands for, found when it is attached. */
    var dob: DisplayObject? = null
        private set

    var isWater: Boolean
        get() = partKind == PartKind.WATER
        set(value) {
            partKind = if (value) PartKind.WATER else PartKind.GROUND
        }

    fun setZOrder(value: Float) {
        zOrder = value
    }

    fun setPartKind(kind: PartKind) {
        partKind = kind
    }

    override fun doAttach() {
        val holder = (parent ?: this).container
        val found = holder.getChildByName(name) ?: placeholder(holder)
        dob = found
        val order = zOrder
        if (found != null && order != null) placeByZOrder(found, order)
        doLayout()
        if (isWater) {
            initSheets()
            attachTopReflection()
            for (sheet in sheets().sheets) applyWaterSheet(sheet)
        }
    }

    /** Art that the landscape's sprite tree lacks shows as a plain shape of the part's name: blue water, green ground. */
    private fun placeholder(holder: rs.lib.mp.pixi.Container): DisplayObject {
        val shape = rs.lib.mp.pixi.ColorRect()
        shape.name = name
        shape.setColor(if (isWater) 0x3366cc else 0x558833)
        shape.setSize(64f, 64f)
        holder.addChild(shape)
        return shape
    }

    override fun doDetach() {
        dob = null
    }

    override fun onContextChange(delta: LandscapeContextDelta) {
        if (isWater && sheets().currentSheet() != null) updateWaterSheet()
        doUpdate(UpdateDelta(true))
    }

    /** Places the part's drawing behind the siblings of a lower z-order. */
    private fun placeByZOrder(found: DisplayObject, order: Float) {
        val siblings = parent?.children ?: return
        val holder = found.parent ?: return
        var target: DisplayObject? = null
        for (part in siblings) {
            if (part === this || part !is LandscapePart) continue
            val other = part.dob ?: continue
            val otherOrder = part.zOrder ?: continue
            if (other.parent === holder && otherOrder < order) {
                val first = target
                if (first == null || holder.children.indexOf(other) < holder.children.indexOf(first)) target = other
            }
        }
        val first = target ?: return
        holder.removeChild(found)
        holder.addChildAt(found, holder.children.indexOf(first))
    }

    protected open fun doLayout() {
    }

    override fun doUpdate(delta: UpdateDelta) {
    }

    // Water: a part of kind WATER makes its sheets once attached (initSheets), sets them up
    // (applyWaterSheet) and moves the current one with the wind on each change (updateWaterSheet).

    private var waterSheets: WaterSheets? = null
    private var freezeSeason = Season.WINTER

    /** Whether the water shows a reflection sheet. */
    var hasReflection = true

    fun sheets(): WaterSheets = waterSheets ?: WaterSheets().also { waterSheets = it }

    fun setRenderSize(width: Float, height: Float) {
        sheets().renderWidth = width
        sheets().renderHeight = height
    }

    fun cloneSheet(sheet: Sheet): Sheet = sheet.copy()

    fun setReflectionY(y: Float) {
        sheets().reflectionY = y
    }

    /** The season in which the water freezes. */
    fun setSeason(value: Season) {
        freezeSeason = value
    }

    fun isFrozen(): Boolean = landscapeContext?.model?.season?.id == freezeSeason.id

    protected open fun initSheets() {
    }

    protected open fun applyWaterSheet(msheet: Sheet) {
    }

    protected open fun updateWaterSheet() {
    }

    protected open fun attachTopReflection() {
    }
}
