/*
 * Turns ItemTouchHelper's drag and swipe callbacks into two optional listeners that get adapter
 * positions; a gesture with no listener set is not passed on.
 */
package lists

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/** Rows of a list are dragged up and down to move them and swiped sideways to remove them. */
class SwipeCallback : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.START or ItemTouchHelper.END) {
    private var moveListener: ((Int, Int) -> Unit)? = null
    private var swipeListener: ((Int) -> Unit)? = null

    fun setMoveListener(listener: (from: Int, to: Int) -> Unit) {
        moveListener = listener
    }

    fun setSwipeListener(listener: (position: Int) -> Unit) {
        swipeListener = listener
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Both positions come from the binding adapter, and returning true reports the move as
        // done even when no listener is set.
        moveListener?.invoke(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // Only the position is passed on, so a swipe toward START and one toward END mean the
        // same.
        swipeListener?.invoke(viewHolder.bindingAdapterPosition)
    }
}
