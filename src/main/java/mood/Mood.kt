package mood

import app.landscape.download.LandscapeView

/**
 * The grandpa's state of mind. [energy] (0..1) is spent by what he does and comes back while he
 * rests; his cheer (0..1) goes up and down with what happens to him. The weather of the landscape
 * says whether it rains, whether it is hot and what he wears.
 */
class Mood(private val landscapeView: LandscapeView) {
    enum class Clothing {
        NAKED, HEADBAND, WINTER_HAT
    }

    /** 1 rested, 0 worn out. */
    var energy = 1f
        set(value) {
            field = value.coerceIn(0f, 1f)
        }

    private var cheer = 0.5f

    /** 0 worn out, 2 cheerful, 1 otherwise. */
    val level: Int
        @JvmName("levelValue") get() = if (energy < LOW_ENERGY) 0 else if (cheer > HIGH_CHEER) 2 else 1

    fun getLevel(): Int = level

    /** How cheerful, 0..1. */
    fun level(): Float = cheer

    /** He has rested (or been busy) for that many seconds: rest brings energy back. */
    fun setDuration(seconds: Float) {
        energy += seconds / REST_SECONDS
    }

    /** Something cheered him up (or, below 0, down). */
    fun update3(delta: Float) {
        cheer = (cheer + delta).coerceIn(0f, 1f)
    }

    /** Which way he goes out of the house: 1 happy, 2 sad, 0 as usual. */
    fun getVariant(): Int = if (cheer > HIGH_CHEER) 1 else if (cheer < LOW_CHEER) 2 else 0

    fun isCheerful() = cheer > HIGH_CHEER

    fun isHappy() = cheer > HIGH_CHEER

    fun isTired() = energy < TIRED

    fun needsStretch() = isTired()

    fun wantsToStretch() = isTired()

    /** Too worn out for more than a nap. */
    fun isFull() = energy < LOW_ENERGY

    fun isSleeping() = isFull()

    fun isSleepy() = isFull()

    fun getFatigue() = 1f - energy

    val isActive: Boolean
        get() = energy > ACTIVE

    fun patience() = cheer

    /** The forecast changed: rain makes him glum. */
    fun update() {
        if (hasRain()) cheer = minOf(cheer, GLUM)
    }

    fun hasRain(): Boolean = landscapeView.context.getForecast().conditions.precipitation.isOn()

    fun isInHurry() = hasRain()

    /** Above 25 degrees. */
    fun isHot(): Boolean {
        val t = landscapeView.context.getForecast().baseWeather
        return t.isSet() && t.value() > HOT
    }

    fun getClothing(): Clothing = when {
        landscapeView.context.model.season.id == "winter" -> Clothing.WINTER_HAT
        isHot() -> Clothing.NAKED
        else -> Clothing.HEADBAND
    }

    fun hasWinterHat() = getClothing() == Clothing.WINTER_HAT

    /** Nobody else of the village is about. */
    fun isAlone(): Boolean = cheer < LOW_CHEER

    /** He feels like working. */
    fun isBusy(): Boolean = energy > ACTIVE && cheer >= LOW_CHEER

    companion object {
        private const val LOW_ENERGY = 0.1f
        private const val TIRED = 0.3f
        private const val ACTIVE = 0.7f
        private const val HIGH_CHEER = 0.66f
        private const val LOW_CHEER = 0.33f
        private const val GLUM = 0.25f
        private const val REST_SECONDS = 600f
        private const val HOT = 25f
    }
}
