package signin

import android.content.Intent

/** A sign-in with an account of the device's account provider, through the provider's own screen. */
interface SignInClient {
    /** Opens the provider's sign-in screen; its result goes to [tokenOf]. */
    val signInIntent: Intent

    /** The access token that the sign-in screen's result carries, null when none was given. */
    fun tokenOf(data: Intent?): String?

    fun signOut()
}
