package app.math

/** An RGBA colour, each channel 0..1. */
class Color(@JvmField val r: Float, @JvmField val g: Float, @JvmField val b: Float, @JvmField val a: Float)
