/*
 * A singleton that hands out the app context kept by ContextHolder.
 */
package application

import android.content.Context
import geometry.ContextHolder

object AppHolder {
    fun getInstance(): AppHolder = this

    fun getContext(): Context = ContextHolder.context
}
