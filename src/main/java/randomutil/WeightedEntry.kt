package randomutil

/** A weighted choice for RandomUtils.weightedRandom; create builds the chosen value. */
class WeightedEntry<T>(val weight: Float, val create: () -> T)
