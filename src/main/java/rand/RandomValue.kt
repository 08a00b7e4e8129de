package rand

import geometry.FloatRange

/** A uniform value between the range's start and end. */
fun randomValue(range: FloatRange) = range.random
