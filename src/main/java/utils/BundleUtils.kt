/*
 * Reads a required Bundle string, and throws IllegalStateException naming the key when it is
 * absent.
 */
package utils

import android.os.Bundle

object BundleUtils {
    fun requireString(args: Bundle, key: String): String = checkNotNull(args.getString(key)) { "$key missing" }
}
