package em

/** One row of a shown list that changed in place or went away. */
class ListChange(val position: Int, val isChanged: Boolean, val isRemoved: Boolean)
