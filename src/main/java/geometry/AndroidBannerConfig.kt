package geometry

import android.content.Context

/** The Android context that a banner or native ad slot works in. */
class AndroidBannerConfig(context: Context) : MpContext(context)
