package script

/**
 * Finishes once [getDelay] ms of its ticker's time, scaled by [speed], have passed.
 */
class DelayScript(private val delay: Long) : Script() {
    private var elapsed = 0f
    var speed = 1f

    constructor(delay: Int) : this(delay.toLong())

    fun getDelay(): Long = delay

    override fun doStart() {
        if (delay <= 0) finish()
    }

    override fun doTick(dt: Long) {
        elapsed += dt * speed
        if (elapsed >= delay) finish()
    }
}
