package access

import androidx.fragment.app.FragmentActivity
import app.storage.PermissionPolicy

/** A screen's access to the landscape storage: the activity that asks and the policy that rules its permission. */
class LandscapeStorageAccess(val activity: FragmentActivity, val policy: PermissionPolicy)
