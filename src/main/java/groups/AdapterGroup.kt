package groups

import android.view.View
import android.view.ViewGroup
import treelist.TreeNode

/**
 * An entry of a tree list: one row, or a subtree of rows. [parent] is the subtree that holds it,
 * null at the top of the list.
 */
abstract class AdapterGroup {
    var parent: TreeNode? = null

    /** Adds the rows this entry shows, in order. */
    abstract fun collectRows(out: MutableList<AdapterGroup>)

    /** Makes the view of a row. */
    open fun createView(parent: ViewGroup): View = throw UnsupportedOperationException("not a row")

    /** Shows this row in its view, at [position] of the list. */
    open fun bindView(view: View, position: Int) {}

    /** Tells the list showing this entry that its rows changed. */
    open fun invalidate() {
        parent?.invalidate()
    }
}
