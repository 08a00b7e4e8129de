/*
 * Supplies stable row ids taken from the hash code of each comment item's node.
 */
package comments

import app.listeners.CommentItem
import treelist.RecyclerAdapterBase

class CommentsAdapter : RecyclerAdapterBase() {
    init {
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        val item = getItem(position) as CommentItem
        return item.node.hashCode().toLong()
    }
}
