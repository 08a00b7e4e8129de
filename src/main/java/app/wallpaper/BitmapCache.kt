package app.wallpaper

import image.RsBitmap

/**
 * Bitmaps loaded by path or by resource id, and the loads in progress, so that requests for the
 * same image share one load and one bitmap. Each request that takes a bitmap holds a reference; a
 * bitmap leaves the cache when its last holder removes it. Used on the platform thread only.
 */
object BitmapCache {
    var isLogEnabled = false

    private class Entry(val bitmap: RsBitmap) {
        var references = 0
    }

    private val bitmaps = HashMap<String, Entry>()
    private val loads = HashMap<String, BitmapLoadTask>()

    private fun pathKey(path: String) = "path:$path"

    private fun idKey(id: Int) = "id:$id"

    private fun take(key: String): RsBitmap? {
        val entry = bitmaps[key] ?: return null
        entry.references++
        return entry.bitmap
    }

    private fun release(key: String) {
        val entry = bitmaps[key] ?: return
        if (entry.references > 0) entry.references--
    }

    private fun remove(key: String) {
        val entry = bitmaps[key] ?: return
        if (entry.references > 0) entry.references--
        if (entry.references == 0) bitmaps.remove(key)
    }

    fun getBitmapByPath(path: String): RsBitmap? = take(pathKey(path))

    fun getBitmapById(id: Int): RsBitmap? = take(idKey(id))

    fun releaseByPath(path: String) = release(pathKey(path))

    fun releaseById(id: Int) = release(idKey(id))

    fun removeByPath(path: String) = remove(pathKey(path))

    fun removeById(id: Int) = remove(idKey(id))

    fun getLoadTaskByPath(path: String): BitmapLoadTask? = loads[pathKey(path)]

    fun getLoadTaskById(id: Int): BitmapLoadTask? = loads[idKey(id)]

    internal fun onLoadStart(key: String, task: BitmapLoadTask) {
        loads[key] = task
    }

    /** The load of [key] ended; its bitmap, if any, is cached with one holder (the requester). */
    internal fun onLoadFinish(key: String, bitmap: RsBitmap?, cache: Boolean) {
        loads.remove(key)
        if (bitmap == null || !cache) return
        val entry = Entry(bitmap)
        entry.references = 1
        bitmaps[key] = entry
    }

    /** The keys of the cached bitmaps that someone still holds. */
    fun heldKeys(): List<String> = bitmaps.filterValues { it.references > 0 }.keys.toList()

    internal fun keyOf(path: String?, id: Int): String = if (path != null) pathKey(path) else idKey(id)
}
