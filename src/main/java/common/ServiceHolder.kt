package common

import android.app.Service

/** A service of another holder that already shows the ongoing notification. */
object ServiceHolder {
    var instance: Service? = null
}
