/*
 * Loads the commenters the signed-in commenter has blocked and unblocks them one at a time. load
 * sets state to loading, fetches the list on the IO dispatcher, and then sets state to error or to
 * success with the commenters list. unblock marks a row as in progress, calls the server, then
 * removes the row or reports it changed through onListChange. The commenters list is shared by
 * both and only touched on the main scope.
 */
package kd

import android.os.Bundle
import androidx.lifecycle.ViewModel
import app.commento.CommentoWebClient
import app.localization.Localizer
import comments2.CommentsRepository
import em.ListChange
import em.UiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The commenters that the signed-in commenter has blocked, read from the comments server, and
 * their unblocking one by one. Without a sign-in the list fails to load.
 */
class BlockedCommentersViewModel : ViewModel() {
    /**
     * MainScope runs on the main dispatcher, so state and list changes happen on the main thread.
     * onCleared cancels any request still running.
     */
    private val scope = MainScope()

    override fun onCleared() {
        scope.cancel()
    }

    /** A value whose observers get each new value. */
    class Value<T>(initial: T) {
        private val observers = ArrayList<(T) -> Unit>()
        var value: T = initial
            set(v) {
                field = v
                // Iterating over a copy lets an observer remove itself while the value is being
                // sent out.
                observers.toList().forEach { it(v) }
            }

        fun addObserver(observer: (T) -> Unit) {
            observers.add(observer)
            // A new observer receives the current value at once.
            observer(value)
        }

        fun removeObserver(observer: (T) -> Unit) {
            observers.remove(observer)
        }
    }

    val state = Value<UiState?>(UiState.loading())
    val title = Value(Localizer.get("Blocked users"))
    private var onListChange: ((ListChange) -> Unit)? = null
    private val commenters = ArrayList<CommenterItem>()
    private val client by lazy { CommentoWebClient() }

    fun setOnListChange(listener: (ListChange) -> Unit) {
        onListChange = listener
    }

    fun start(args: Bundle?) {
        load()
    }

    fun retry() {
        load()
    }

    private fun load() {
        state.value = UiState.loading()
        scope.launch {
            val token = CommentsRepository.commenterToken
            // A missing token and a call that throws both give null, which leads to the error
            // state.
            val response = withContext(Dispatchers.IO) { token?.let { runCatching { client.blockedCommenters(it) }.getOrNull() } }
            if (response == null || !response.success) {
                state.value = UiState.error(Localizer.get("Error"))
                return@launch
            }
            commenters.clear()
            // Entries without a hex are left out of the list.
            response.commenters.forEach { c -> c.hex?.let { commenters.add(CommenterItem(it, c.name)) } }
            // Success holds the same list object that unblock later removes rows from.
            state.value = UiState.success(commenters)
        }
    }

    fun unblock(position: Int) {
        // An out-of-range position or a missing token returns without reporting any change.
        val item = commenters.getOrNull(position) ?: return
        val token = CommentsRepository.commenterToken ?: return
        item.isInProgress = true
        onListChange?.invoke(ListChange(position, isChanged = true, isRemoved = false))
        scope.launch {
            val response = withContext(Dispatchers.IO) { runCatching { client.unblockCommenter(token, item.hex) }.getOrNull() }
            item.isInProgress = false
            // The index is looked up again because the list may have changed during the call. For
            // example, if row 1 is removed first, an item at 3 is now at 2. If a reload replaced
            // the items, the item is gone and nothing is reported.
            val index = commenters.indexOf(item)
            if (index < 0) return@launch
            if (response != null && response.success) {
                commenters.removeAt(index)
                onListChange?.invoke(ListChange(index, isChanged = false, isRemoved = true))
            } else {
                // On failure the row stays and is reported changed so that its in-progress look
                // clears.
                onListChange?.invoke(ListChange(index, isChanged = true, isRemoved = false))
            }
        }
    }
}
