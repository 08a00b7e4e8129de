package app.ui2

/** How long a door stays open (delay) and how many times in a row it opens (count). */
class DoorSettings {
    private var delayValue = 0f
    private var countValue = 1

    val delay: Float
        get() = delayValue

    val count: Int
        get() = countValue

    fun setDelay(value: Float) {
        delayValue = value
    }

    fun setCount(value: Int) {
        countValue = value
    }
}
