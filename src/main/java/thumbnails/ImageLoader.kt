package thumbnails

import viewmodel.LandscapeViewItem

/** Loads landscape images in the background; while inactive, finished loads are not reported. */
interface ImageLoader {
    /** The image of [item], shown at [position] of its list, is ready. */
    class Result(@JvmField val position: Int, @JvmField val item: LandscapeViewItem)

    fun setActive(active: Boolean)
}
