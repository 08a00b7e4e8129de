/*
 * A tappable street symbol for a carriage. On creation it picks a random carriage variant and a
 * room. When added to the stage it rotates its image and scent at random, sizes itself from its
 * content and widens its hit area to a minimum. It counts taps and advances its movement on tick
 * while getMoveState() returns 0.
 */
package welrivex.symbols

import app.street.vehicle.CarriageType
import util.PathUtils
import random.RandomUtils
import rooms.RoomProvider
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.Rectangle
import street.StreetLife as WelriVex
import streetsymbol.SymbolBase
import ui.AppFlags
import app.math.Vector2
import kotlin.math.max
import kotlin.random.Random

class CarriageSymbol(welriVex: WelriVex) : SymbolBase(welriVex, "CarriageSymbol", 0.35f) {

    private var tapCount = 0

    init {
        setClickableRadius(85f)
        setAdditionalHeight(11.975f)
        typeName = RandomUtils.randomItem(CarriageType.variants)
        room = RoomProvider.instance.getRoomId()
    }

    override fun doDispose() {
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Random angle in radians: 0.5 becomes 180 degrees, which is π.
        checkNotNull(image).rotation = (Random.nextFloat() * 360 * Math.PI / 180).toFloat()
        checkNotNull(scent).rotation = (Random.nextFloat() * 360 * Math.PI / 180).toFloat()

        val uiScale = AppFlags.uiScale()
        val minSize = (AppFlags.uiScale() * 30f).toInt()
        val dimensions = Vector2()
        DisplayUtil.measureSize(content, dimensions)
        // Width and height use the measured size before the minimum below is applied.
        setWidth(dimensions.data[0] * scale)
        setHeight(dimensions.data[1] * scale)
        // the hit area is at least 30 UI units wide and high
        dimensions.data[0] = max(dimensions.data[0], (uiScale * 30f).toInt() / scale)
        // Example: uiScale 2 and scale 0.5 give at least 60/0.5 = 120 content units.
        dimensions.data[1] = max(dimensions.data[1], minSize / scale)
        // Centred horizontally and rising from the origin, so the base of the hit area sits at y =
        // 0.
        hitRect = Rectangle(-dimensions.data[0] / 2.0f, -dimensions.data[1], dimensions.data[0], dimensions.data[1])
    }

    override fun doTap(e: InteractionEvent) {
        super.doTap(e)
        tapCount++
    }

    override fun doAnimate() {
    }

    override fun doPlaySound() {
        playSound("baby-" + PathUtils.format(RandomUtils.randomInt(1, 10)), 0.7f)
    }

    override fun tick(timeMs: Long) {
        super.tick(timeMs)
        if (getMoveState() == 0) {
            updateMove(timeMs)
        }
    }
}
