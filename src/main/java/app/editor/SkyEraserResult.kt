package app.editor

/** How the photo editor ended: the landscape it saved (new or changed), if any. */
class SkyEraserResult(@JvmField val landscapeId: String?, @JvmField val isUpdated: Boolean)
