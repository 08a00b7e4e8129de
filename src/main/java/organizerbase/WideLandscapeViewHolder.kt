package organizerbase

import android.view.View
import id.CategoryViewModel
import organizeritems.LandscapeItemViewHolder

/** A landscape tile twice as wide as the others, for panorama landscapes. */
class WideLandscapeViewHolder(itemView: View, listener: CategoryViewModel) : LandscapeItemViewHolder(itemView, listener)
