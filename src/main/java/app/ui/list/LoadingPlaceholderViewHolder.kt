/*
 * Builds a loading row that fills a container with placeholder tiles, each with an icon sized to a
 * given pixel value. The init block inflates every tile against the row view as parent and adds it
 * to the container found by id. The companion's factories also work without a holder: one sizes a
 * square icon, and the other sizes a thumbnail twice as wide as it is high.
 */
package app.ui.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlin.math.roundToInt
import res.ListLayoutIds
import res.MenuItemIds
import organizerres.Ids
import organizerres.Layouts

class LoadingPlaceholderViewHolder(
        itemView: View,
        iconSize: Int
) : ItemViewHolder(itemView) {

    /**
     * This initializer runs before the init block because Kotlin runs initializers in declaration
     * order, and init relies on the container already being found.
     */
    private val container: ViewGroup = itemView.findViewById(MenuItemIds.ID_CONTAINER)

    override val itemCount: Int
        get() {
            return 4
        }

    init {
        // The row view only supplies layout params for inflation; the tiles are attached to the
        // container, not to the row.
        val parent = itemView as ViewGroup
        for (i in 0 until 5) {
            val itemView = createItemView(iconSize, parent)
            container.addView(itemView)
        }
    }

    companion object PlaceholderFactory {

        /**
         * Inflates with attachToRoot false, so the caller decides where the view goes and the
         * parent only supplies layout params.
         */
        fun createItemView(iconSize: Int, parent: ViewGroup): View {
            val layoutInflater =
            parent.context
                .getSystemService("layout_inflater") as LayoutInflater
            val view = layoutInflater.inflate(ListLayoutIds.LAYOUT_PLACEHOLDER, parent, false)
            val iconView = view.findViewById<View>(MenuItemIds.ID_ICON)
            val layoutParams = iconView.layoutParams
            // Width and height both come from iconSize, which makes the icon square.
            layoutParams.width = iconSize.toFloat().roundToInt()
            layoutParams.height = iconSize.toFloat().roundToInt()
            iconView.layoutParams = layoutParams
            return view
        }

        /** A landscape tile twice as wide as it is high, for panorama landscapes. */
        @JvmStatic
        fun createWideItemView(iconSize: Int, parent: ViewGroup): View {
            val view = LayoutInflater.from(parent.context).inflate(Layouts.landscapeItem, parent, false)
            val thumbnail = view.findViewById<View>(Ids.thumbnail)
            // With iconSize 60, the thumbnail becomes 120 wide and 60 high.
            thumbnail.layoutParams.width = iconSize * 2
            thumbnail.layoutParams.height = iconSize
            return view
        }
    }
}
