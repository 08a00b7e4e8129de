package model

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.ViewModel
import app.localization.Localizer
import comments2.CommentsRepository
import signin.SignInClient

/**
 * Signs the commenter in: the client's sign-in screen gives an access token, which the comments
 * server turns into the commenter's own token. onSignedIn(true) while that runs, false after.
 */
class SignInViewModel : ViewModel() {
    private var client: SignInClient? = null
    private val repository = CommentsRepository()
    private var onError: ((String, Int) -> Unit)? = null
    private var onSignedIn: ((Boolean) -> Unit)? = null
    private var onMessage: ((String?) -> Unit)? = null
    private var onDismiss: (() -> Unit)? = null
    private var onActivityResult: ((Intent, Int) -> Unit)? = null

    fun setClient(value: SignInClient) {
        client = value
    }

    fun setOnError(listener: (String, Int) -> Unit) {
        onError = listener
    }

    fun setOnSignedIn(listener: (Boolean) -> Unit) {
        onSignedIn = listener
    }

    fun setOnMessage(listener: (String?) -> Unit) {
        onMessage = listener
    }

    fun setOnDismiss(listener: () -> Unit) {
        onDismiss = listener
    }

    fun setOnActivityResult(listener: (Intent, Int) -> Unit) {
        onActivityResult = listener
    }

    fun onSignIn() {
        val intent = client?.signInIntent ?: return
        onActivityResult?.invoke(intent, REQUEST_SIGN_IN)
    }

    /** A new commenter signs in the same way: the server makes the commenter at the first sign-in. */
    fun onSignUp() = onSignIn()

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_SIGN_IN) return false
        val token = client?.tokenOf(data)
        if (resultCode != Activity.RESULT_OK || token == null) {
            onDismiss?.invoke()
            return true
        }
        val task = repository.signInWithToken(token) ?: return true
        onSignedIn?.invoke(true)
        task.onFinishSignal.add {
            onSignedIn?.invoke(false)
            if (!task.isSuccess) onMessage?.invoke(Localizer.get("Sign-in failed"))
        }
        return true
    }

    fun onStop() {
        onError = null
        onMessage = null
        onDismiss = null
        onActivityResult = null
        onSignedIn = null
    }

    private companion object {
        const val REQUEST_SIGN_IN = 9001
    }
}
