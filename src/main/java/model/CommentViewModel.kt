package model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import comments2.CommentsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import state.CommentsStatus
import state.SignInState

/**
 * Sends comments from the comment bar to the thread of the landscape that the comments screen's
 * arguments name ("shortId"). Without a sign-in, sending asks for one first; the text is sent
 * once the user is signed in.
 */
class CommentViewModel(private val state: SavedStateHandle) : ViewModel() {
    private val scope = MainScope()

    override fun onCleared() {
        scope.cancel()
    }

    private val repository = CommentsRepository()
    // No value until a send or sign-in sets one: the input bar observes it before its views are bound.
    private val inputEnabled = MutableLiveData<Boolean>()
    private var onSignIn: (() -> Unit)? = null
    private var onSignUp: (() -> Unit)? = null
    private var onToast: ((SignInState) -> Unit)? = null
    private var onStatus: ((CommentsStatus) -> Unit)? = null

    fun setOnSignIn(listener: () -> Unit) {
        onSignIn = listener
    }

    fun setOnSignUp(listener: () -> Unit) {
        onSignUp = listener
    }

    fun setOnToast(listener: (SignInState) -> Unit) {
        onToast = listener
    }

    fun setOnStatus(listener: (CommentsStatus) -> Unit) {
        onStatus = listener
    }

    fun inputEnabledState(): MutableLiveData<Boolean> = inputEnabled

    fun sendComment(text: String) {
        if (!repository.isSignedIn()) {
            inputEnabled.value = false
            onSignIn?.invoke()
            return
        }
        val landscapeId = checkNotNull(state.get<String>("shortId"))
        onStatus?.invoke(CommentsStatus.PROGRESS)
        scope.launch {
            val comment = withContext(Dispatchers.IO) {
                runCatching {
                    if (repository.commenter == null) repository.loadCommenter()
                    repository.postComment(landscapeId, text)
                }.getOrNull()
            }
            onStatus?.invoke(if (comment != null) CommentsStatus.SUCCESS else CommentsStatus.ERROR)
            if (comment != null) onPosted?.invoke()
        }
    }

    fun onSignInDismissed() {
        inputEnabled.value = true
    }

    fun onError(message: String) {
        inputEnabled.value = true
        onToast?.invoke(SignInState(message, true))
    }

    private var onPosted: (() -> Unit)? = null

    /** [listener] hears of each comment that the server has kept. */
    fun setOnPosted(listener: () -> Unit) {
        onPosted = listener
    }
}
