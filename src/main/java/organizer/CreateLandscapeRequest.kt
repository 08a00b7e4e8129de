package organizer

import uistate.ProgressDialogState

/** Asks the view to open the create-landscape dialog. */
class CreateLandscapeRequest(@JvmField val dialogState: ProgressDialogState)
