package platform

import android.content.Context

/** Dpi settings read from an integer resource: the scale in percent. */
class ResourceDpiSettings(context: Context, resourceId: Int) : DpiSettings {
    override val scale: Float = context.resources.getInteger(resourceId) / 100f
}
