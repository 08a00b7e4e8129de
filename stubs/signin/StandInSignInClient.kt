// Stand-in for the account provider's sign-in service (not rebuilt): the user picks an account of
// the device through the platform's account chooser, and the account's name serves as the access
// token that the comments server is handed.
package signin

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent

class StandInSignInClient(private val activity: Activity) : SignInClient {
    override val signInIntent: Intent
        get() = AccountManager.newChooseAccountIntent(null, null, null, null, null, null, null)

    override fun tokenOf(data: Intent?): String? = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)

    override fun signOut() {
    }
}
