package rs.lib.mp.ui

import androidx.lifecycle.ViewModel

/** A view model that lets go of what it holds in [onDispose] once it is cleared. */
abstract class BaseViewModel : ViewModel() {
    open fun onDispose() {
    }

    override fun onCleared() {
        onDispose()
    }
}
