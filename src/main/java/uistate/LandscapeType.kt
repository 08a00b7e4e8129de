package uistate

/** A kind of landscape the user may create, as the type dialog lists it. */
class LandscapeType(@JvmField val id: Int, @JvmField val label: String)
