package util

/** A weight and an int value, as WeightedChooser takes them. */
typealias IntFloatPair = Pair<Float, Int>
