/*
 * Names the error and progress footer layouts; @JvmField exposes each as a static field to Java
 * callers.
 */
package widgets

import yo.app.R

object FooterLayoutIds {
    @JvmField
    val error = R.layout.footer_error

    @JvmField
    val progress = R.layout.footer_progress
}
