package removal

import com.squareup.picasso.Picasso
import viewmodel.LandscapeViewItem

/** Lets go of what a removed landscape item kept: its cached thumbnail. */
object RemovedItemHandler {
    @JvmStatic
    fun onRemoved(item: LandscapeViewItem) {
        val url = item.thumbnailUrl ?: return
        Picasso.get().invalidate(url)
    }
}
