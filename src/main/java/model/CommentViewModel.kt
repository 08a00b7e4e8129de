package model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import comments2.CommentsRepository
import kotlinx.coroutines.Dispatchers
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
    private val repository = CommentsRepository()
    private val inputEnabled = MutableLiveData(true)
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
        viewModelScope.launch {
            val comment = withContext(Dispatchers.IO) {
                runCatching {
                    if (repository.commenter == null) repository.loadCommenter()
                    repository.postComment(landscapeId, text)
                }.getOrNull()
            }
            onStatus?.invoke(if (comment != null) CommentsStatus.SUCCESS else CommentsStatus.ERROR)
        }
    }

    fun onSignInDismissed() {
        inputEnabled.value = true
    }

    fun onError(message: String) {
        inputEnabled.value = true
        onToast?.invoke(SignInState(message, true))
    }
}
