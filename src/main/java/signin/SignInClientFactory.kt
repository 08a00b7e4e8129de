package signin

import android.app.Activity

/** Makes the sign-in client of the account provider that this build signs in with. */
class SignInClientFactory {
    fun create(activity: Activity): SignInClient = StandInSignInClient(activity)

    companion object {
        private val instance = SignInClientFactory()

        @JvmStatic
        fun getInstance(): SignInClientFactory = instance
    }
}
