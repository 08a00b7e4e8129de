package resultcode

import android.app.Activity

/** Activity result codes as the view models know them: OK is 10, canceled 11, others unchanged. */
object ResultCodes {
    const val OK = 10
    const val CANCELED = 11

    @JvmStatic
    fun fromAndroid(resultCode: Int): Int = when (resultCode) {
        Activity.RESULT_OK -> OK
        Activity.RESULT_CANCELED -> CANCELED
        else -> resultCode
    }
}
