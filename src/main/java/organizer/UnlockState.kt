package organizer

import dialogs.ProgressDialogBuilder
import uistate.ProgressDialogState

/** The unlock (progress) dialog shown while a premium landscape is being unlocked. */
class UnlockState(visible: Boolean, @JvmField val dialogData: ProgressDialogBuilder.Data) : ProgressDialogState(visible)
