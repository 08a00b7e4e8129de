package event

import android.content.Intent
import app.storage.Permission

/** A view model's request for permissions, with the rationale and the settings screen to offer. */
class PermissionRequest(val permissions: Array<Permission>, val message: String?, val settingsAction: Intent?)
