package state

/** The state of the HUD's screen: its phase (2 hides the landscape's actions). */
class ScreenState {
    private var phase = 0

    fun getPhase(): Int = phase
}
