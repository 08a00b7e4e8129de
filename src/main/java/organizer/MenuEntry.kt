package organizer

/** One action of the selected landscape's toolbar menu; icon actions show as buttons. */
class MenuEntry(@JvmField val actionId: Int, @JvmField val hasIcon: Boolean)
