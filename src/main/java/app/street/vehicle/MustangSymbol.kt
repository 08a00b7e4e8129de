/*
 * Defines the Mustang vehicle symbol: construction sets its size, headlight offset, scale, a
 * random palette color and rev sounds for its honk. variant selects which of two child graphics,
 * "sport" for 0 or "coupe" for 1, is visible. updateVisibility looks both up by name and must run
 * before updateColors, which tints both with the lit color.
 */
package app.street.vehicle

import random.RandomUtils
import street.StreetLife as WelriVex
import color.ColorUtil
import rs.lib.mp.pixi.DisplayObject
import vi.NameSource

class MustangSymbol(welriVex: WelriVex) : VehicleSymbol(welriVex, "MustangSymbol") {
    private lateinit var sportDob: DisplayObject
    private lateinit var coupeDob: DisplayObject

    /**
     * The default 1 shows the coupe, and a value other than 0 or 1 hides both graphics.
     */
    var variant = 1

    init {
        height = 167f
        setHeadlightRelative(81f, -25f)
        scale = 13f
        myColor = RandomUtils.randomItem(CopyrightBar.mustangColors())
        honkSyllables = arrayOf("sport_revv-01", "sport_revv-02")
        varieties = arrayOf(NameSource.sound(5))
    }

    companion object {}

    override fun updateVisibility() {
        sportDob = container.getChildByName("sport")
        coupeDob = container.getChildByName("coupe")

        sportDob.visible = variant == 0
        coupeDob.visible = variant == 1
    }

    override fun updateColors() {
        super.updateColors()

        // The body color and then the light are applied to one transform, which both graphics
        // share.
        ColorUtil.setColor(carColorTransform, myColor)
        ColorUtil.applyLight(carColorTransform, lightColor)

        // sportDob and coupeDob are lateinit, so reading them before updateVisibility throws
        // UninitializedPropertyAccessException.
        sportDob.colorTransform = carColorTransform
        sportDob.applyColorTransform()

        coupeDob.colorTransform = carColorTransform
        coupeDob.applyColorTransform()
    }
}
