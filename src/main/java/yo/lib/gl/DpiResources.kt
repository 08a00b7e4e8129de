package yo.lib.gl

import yo.app.R

/** The integer resources (scale in percent) of the landscape and the UI texture sets, by dpi id. */
object DpiResources {
    @JvmField val dpi0 = R.integer.dpi0
    @JvmField val dpi1 = R.integer.dpi1
    @JvmField val dpi2 = R.integer.dpi2
    @JvmField val dpi3 = R.integer.dpi3
    @JvmField val dpi4 = R.integer.dpi4
    @JvmField val uiDpi0 = R.integer.ui_dpi0
    @JvmField val uiDpi1 = R.integer.ui_dpi1
    @JvmField val uiDpi2 = R.integer.ui_dpi2
    @JvmField val uiDpi3 = R.integer.ui_dpi3
    @JvmField val uiDpi4 = R.integer.ui_dpi4
}
