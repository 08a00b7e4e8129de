package activityresult

import android.content.Intent

/**
 * Hands the result of an activity started with [requestCode] to [onResult]; other results pass
 * by. Nothing is handed on once disposed.
 */
class ResultManager(val requestCode: Int) {
    var onResult: ((resultCode: Int, data: Intent?) -> Unit)? = null

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, extras: Any?): Boolean {
        if (requestCode != this.requestCode) return false
        onResult?.invoke(resultCode, data)
        return true
    }

    fun dispose() {
        onResult = null
    }
}
