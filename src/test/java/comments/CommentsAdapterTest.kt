/*
 * Tests the comments adapter directly. Two comment trees are added as expanded groups, and the
 * test checks that rows appear in depth-first order with increasing depth. Removing one nested
 * item drops its row, and removing a whole group drops every row in it. Binding one row shows its
 * author, and its reply button reaches the listener's onUpdate, the only callback that records
 * anything.
 */
package comments

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.listeners.CommentItem
import app.listeners.ItemActionListener
import commentmodel.Commenter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class CommentsAdapterTest {
    private val replies = ArrayList<String>()
    private val listener = object : ItemActionListener {
        override fun onBind(view: View, position: Int, item: CommentNode) {}
        override fun onInsert(position: Int, item: CommentItem) {}
        // The reply button reports through onUpdate, so recording here shows which node the click
        // came from.
        override fun onUpdate(position: Int, item: CommentNode) { replies += item.id }
        override fun onRemove(position: Int, item: CommentItem) {}
    }

    /**
     * Builds a node with the given children, its author and text derived from the id.
     */
    private fun node(id: String, vararg children: CommentNode) = CommentNode().apply {
        this.id = id
        commenter = Commenter("Author $id")
        text = "text $id"
        children.forEach { addChild(it) }
    }

    @Test
    fun aThreadShowsAsIndentedRowsAndFollowsItsChanges() {
        val adapter = CommentsAdapter()
        // Two roots: r1 holds a (which holds b) and c, while r2 has no children.
        for (root in listOf(node("r1", node("a", node("b")), node("c")), node("r2"))) {
            val item = CommentItem(null, root, 1, listener)
            // The item needs its tree attached before the group goes into the adapter, and
            // setExpanded(true) makes the children appear as rows.
            CommentTree(item).apply { item.attachTree(this); adapter.addItem(this); setExpanded(true) }
        }
        val ids = { (0 until adapter.itemCount).map { (adapter.getItem(it) as CommentItem).node.id } }
        assertEquals(listOf("r1", "a", "b", "c", "r2"), ids())
        // Depth starts at 1 for roots and grows by one per level: b, under a under r1, is 3.
        assertEquals(listOf(1, 2, 3, 2, 1), (0 until adapter.itemCount).map { (adapter.getItem(it) as CommentItem).depth })

        val b = adapter.getItem(2) as CommentItem
        // Removing b through its own tree drops only that row.
        b.tree()!!.remove(b)
        assertEquals(listOf("r1", "a", "c", "r2"), ids())
        // After the removal, row 3 is r2, so this drops r2's whole group.
        adapter.removeGroup(adapter.groupAt(3))
        assertEquals(listOf("r1", "a", "c"), ids())

        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        val holder = adapter.createViewHolder(parent, adapter.getItemViewType(1))
        // Row 1 is node a, since r1 is row 0.
        adapter.bindViewHolder(holder, 1)
        assertEquals("Author a", holder.itemView.findViewById<TextView>(R.id.comment_author).text)
        holder.itemView.findViewById<View>(R.id.comment_reply).performClick()
        // The click passes the bound node a, and only once.
        assertEquals(listOf("a"), replies)
    }
}
