package viewmodel

import controls.DialogRequest

/** Asks the view to offer ways to unlock the premium landscape [dialogParams]. */
class UnlockDialogState(@JvmField val dialogParams: LandscapeViewItem) : DialogRequest()
