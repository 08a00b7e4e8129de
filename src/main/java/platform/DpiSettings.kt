package platform

/** The scale at which a set of textures is drawn: 1 for the baseline density. */
interface DpiSettings {
    val scale: Float
}
