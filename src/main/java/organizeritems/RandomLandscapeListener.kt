package organizeritems

import viewmodel.LandscapeViewItem

/** A click on the random landscape row. */
interface RandomLandscapeListener {
    fun onItemClick(position: Int, landscape: LandscapeViewItem)
}
