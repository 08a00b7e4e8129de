package effects

/**
 * The gusts of wind that a landscape's context plays one after another ([setSequence]): each gust
 * blows for its duration, a puff every interval, with its own strength, speed and direction.
 */
class WindGusts {
    class Params {
        /** Direction of the puffs, in radians from the horizontal. */
        var direction = 0f
        var puffCount = 0
            private set
        var speed = 0f
            private set
        var interval = 0L
            private set
        var force = 0f
            private set
        var spread = 0f
            private set
        var tiltAngle = 0f
            private set

        fun setCount(value: Int) {
            puffCount = value
        }

        fun setBaseSpeed(value: Float) {
            speed = value
        }

        fun setIntervalMs(value: Int) {
            interval = value.toLong()
        }

        fun setStrength(value: Float) {
            force = value
        }

        fun setVariance(value: Float) {
            spread = value
        }

        fun setTilt(value: Float) {
            tiltAngle = value
        }
    }

    class Gust {
        private val params = Params()
        var duration = 0L
            private set

        fun getParams(): Params = params

        fun setDurationMs(value: Int) {
            duration = value.toLong()
        }
    }

    var gusts: Array<Gust> = emptyArray()
        private set

    fun setSequence(value: Array<Gust>) {
        gusts = value
    }
}
