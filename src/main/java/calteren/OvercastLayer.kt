/*
 * Draws an overcast cloud sprite over the sky and a solid color rectangle that fills the band
 * between the horizon and the ground. Cloud opacity controls whether the sprite is shown.
 * refreshVisibility runs when the sky model reports a weather, sky or cloud change, or when the
 * layer becomes visible. updateLayout sizes the sprite and shifts its two cloud layers by wind
 * speed. It tints the sprite from the model's ambient and horizon colors multiplied by a
 * lightness-clamped daylight color, then pushes light color and intensity into the sprite's first
 * two lights. cloudAlpha is written by refreshVisibility and read by updateLayout, so a refresh
 * must come before the layout that uses it.
 */
package calteren

import app.reporting.Crashlytics as ErrorReporter
import color.ColorUtil
import color.HslColor
import color.HslConverter
import overcast.OvercastSpriteFactory
import rs.core.event.DeltaEvent
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.RenderTarget
import sky.Sky
import sky.SkyPart
import skymodel.SkyModelDelta
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random

class OvercastLayer(sky: Sky, overcastTexture: RenderTarget) : SkyPart(sky) {
	/**
	 * Last light intensity and color pushed to the sprite; starting at 0, a first light of color 0
	 * and intensity 0 leaves the sprite's lights untouched.
	 */
	private var lastBrightness = 0f
	private var lastColor = 0

	private var ambientColor: Int = 0
	private var horizonColor: Int = 0
	private var cloudAlpha = 1f
	private val overcastSprite: OvercastSprite = OvercastSpriteFactory.instance.create(overcastTexture)
	private val shadeRect = ColorRect()
	private val colorTransform = HslColor()

	init {
		overcastSprite.setAmbientColor(ambientColor)
		overcastSprite.setHorizonColor(horizonColor)
		overcastSprite.setBlendMode(overcastSprite.getBlendMode())
		overcastSprite.setVisible(false)
		overcastSprite.setPlay(false)

		addChild(overcastSprite)
	}

	/**
	 * Layer 0 moves by 1.5 times each angle, and layer 1 moves the opposite way, further. With
	 * angle 2 and angle2 1 the shifts are (3, 1.5); layer 1 gets (-9, -5.25) for "mostlyCloudy"
	 * and (-18, -3) for any other kind.
	 */
	private fun placeCloudLayers(angle: Float, angle2: Float) {
		val shiftX = angle * 1.5f
		val shiftX2 = angle2 * 1.5f
		overcastSprite.setLayerShift(0, shiftX, shiftX2)
		@Suppress("MoveVariableDeclarationIntoWhen") val cloudType = getContext().weather.sky.clouds.kind.getValue()
		val shiftX3: Float
		val shiftX4: Float
		when (cloudType) {
			"mostlyCloudy" -> {
				shiftX3 = shiftX * 3f
				shiftX4 = 3.5f
			}

			else -> {
				shiftX3 = shiftX * 6f
				shiftX4 = 2f
			}
		}
		val shiftX5 = shiftX3
		val shiftX6 = shiftX2 * shiftX4
		overcastSprite.setLayerShift(1, -shiftX5, -shiftX6)
	}

	private fun refreshVisibility() {
		val weather = getContext().weather.sky.clouds
		cloudAlpha = weather.getOpacity()
		// Only an opacity of exactly 0 counts as clear. Then the shade rect is removed at once;
		// otherwise the next layout positions it.
		val cloudyEnough = weather.getOpacity() != 0f
		overcastSprite.setVisible(isVisible() && cloudyEnough)
		if (cloudyEnough) {
			invalidateLayout()
		} else {
			DisplayUtil.toggleChild(this, shadeRect, false)
		}
	}

	override fun onSkyModelChanged(e: DeltaEvent) {
		// An inactive layer ignores model changes; it is refreshed again when it becomes visible.
		if (!isActive()) return
		val delta = e.data as SkyModelDelta
		val weatherDelta = delta.weather
		// A delta with no weather part refreshes only when its own all flag is set.
		val needsRefresh = delta.all || weatherDelta != null && (weatherDelta.all || weatherDelta.sky || weatherDelta.clouds)
		if (needsRefresh) {
			refreshVisibility()
		}
	}

	override fun setPlaying(playing: Boolean) {
		overcastSprite.setPlay(playing)
	}

	override fun onVisibilityChanged(value: Boolean) {
		if (!value) return
		refreshVisibility()
	}

	override fun updateLayout() {
		// A NaN ground line means there is no band to fill, so the rect is removed.
		val visible = overcastSprite.isVisible() && !java.lang.Float.isNaN(getView().getGroundY())
		DisplayUtil.toggleChild(this, shadeRect, visible)
		if (visible) {
			// Screen height of the band, truncated toward zero: ground 120, horizon 100 and scale
			// 1.5 give 30.
			val shadeHeight = ((getView().getGroundY() - getView().getHorizonY()) * getView().getScale()).toInt().toFloat()
			if (shadeHeight < 0) {
				// The rect stays attached with whatever geometry it had before.
				ErrorReporter.instance.report(IllegalStateException("extraHeight < 0"))
			} else {
				shadeRect.setColor(getContext().light.color)
				shadeRect.setX(0f)
				shadeRect.setY(height.roundToInt().toFloat())
				shadeRect.setWidth(width)
				shadeRect.setHeight(shadeHeight)
			}
		}
		if (!overcastSprite.isVisible()) return
		val model = sky.getModel()
		ambientColor = model.getAmbientColor()
		horizonColor = model.getHorizonColor()
		val cloudSprite = overcastSprite
		// Adding 1 before truncating covers a fractional edge: a width of 320.4 gives 321.
		val spriteWidth = ((width + 1).toInt())
		val spriteHeight = ((height + 1).toInt())
		cloudSprite.setSize(spriteWidth, spriteHeight)
		var winds = getContext().getWindSpeed()
		if (java.lang.Float.isNaN(winds)) {
			winds = 0f
		}
		// The second shift is redrawn on every layout: half the wind speed times a random value in
		// [0, 1).
		placeCloudLayers(winds, 0.5f * winds * Random.nextFloat())
		val daylightColor = getContext().daylight.getColor()
		// Upper lightness bound; a daylight of 0.5 gives 0.9.
		val daylightBoost = 0.8f + 0.2f * model.getDaylight()
		val saturation = model.getMinLightness()
		// The HSL round trip is skipped when the bounds are 0 and 1, where clamping cannot change
		// the color.
		val tinted = if (saturation != 0f || daylightBoost != 1f) {
			HslConverter.toHsl(daylightColor, colorTransform)
			if (colorTransform.getLightness() < saturation) colorTransform.setLightness(saturation)
			// The upper bound is applied last, so it wins if the minimum is above it.
			if (colorTransform.getLightness() > daylightBoost) colorTransform.setLightness(daylightBoost)
			HslConverter.toRgb(colorTransform)
		} else {
			daylightColor
		}
		val shadeA = ColorUtil.multiply(ambientColor, tinted)
		val shadeB = ColorUtil.multiply(horizonColor, tinted)
		val clampedAlpha = min(1f, max(0f, cloudAlpha))
		cloudSprite.setAmbientTint(shadeA, 0.9f * clampedAlpha)
		cloudSprite.setHorizonTint(shadeB, 1f * clampedAlpha)
		val cloudShadows = cloudSprite.getLights()
		val moonColor = getContext().light.color
		val moonBrightness = getContext().light.getIntensity(500f)
		// The lights are rewritten only when the color changes or the intensity moves by more than
		// 0.01. The sprite must supply at least two lights.
		if (abs(lastBrightness - moonBrightness) > 0.01f || lastColor != moonColor) {
			lastBrightness = moonBrightness
			lastColor = moonColor
			val base = cloudShadows[0]
			base.setColor(moonColor)
			base.setAlpha(0.8f * 255f)
			base.setIntensity(moonBrightness)

			val accent = cloudShadows[1]
			accent.setColor(moonColor)
			accent.setAlpha(1f * 255f)
			accent.setIntensity(1f)
			cloudSprite.updateLights()
		}
	}
}
