package app.listeners

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.localization.Localizer
import app.time.TimeUtils
import comments.CommentNode
import comments.CommentTree
import groups.AdapterGroup
import treelist.TreeNode
import views.ViewUtils
import yo.app.R

/**
 * The row of one comment, indented by its depth. [tree] is the subtree it stands in; a comment
 * whose replies are shown also heads a subtree of its own, [treeNode]. Its buttons reach [owner]:
 * the menu (onBind), reply (onUpdate), and showing (onInsert) or hiding (onRemove) the replies.
 */
class CommentItem(
    val parentNode: CommentNode?,
    val node: CommentNode,
    val depth: Int,
    val owner: ItemActionListener,
    private val tree: CommentTree? = null,
) : AdapterGroup() {
    var loading = false
    private var treeNode: TreeNode? = null

    fun tree(): CommentTree? = tree

    fun treeNode(): TreeNode? = treeNode

    fun setTreeNode(value: TreeNode?) {
        treeNode = value
    }

    /** Makes this comment the head of [group], the subtree of its replies. */
    fun attachTree(group: AdapterGroup) {
        treeNode = group as TreeNode
    }

    override fun collectRows(out: MutableList<AdapterGroup>) {
        out.add(this)
    }

    override fun createView(parent: ViewGroup): View =
        LayoutInflater.from(parent.context).inflate(R.layout.comment_item, parent, false)

    override fun bindView(view: View, position: Int) {
        val density = view.resources.displayMetrics.density
        view.setPadding((16 * density * (depth - 1)).toInt() + view.paddingRight, view.paddingTop, view.paddingRight, view.paddingBottom)
        view.findViewById<TextView>(R.id.comment_author).text = node.author
        view.findViewById<TextView>(R.id.comment_text).text = node.text
        view.findViewById<TextView>(R.id.comment_time).text = if (node.timestamp == 0L) "" else TimeUtils.formatDateTime(node.timestamp)
        ViewUtils.setVisible(view.findViewById(R.id.comment_progress), loading)
        val more = view.findViewById<TextView>(R.id.comment_more)
        val shown = treeNode != null
        ViewUtils.setVisible(more, !loading && node.replies.isNotEmpty())
        more.text = Localizer.localize(if (shown) "Hide replies" else "Show replies")
        more.setOnClickListener { if (shown) owner.onRemove(position, this) else owner.onInsert(position, this) }
        val reply = view.findViewById<TextView>(R.id.comment_reply)
        reply.text = Localizer.localize("Reply")
        reply.setOnClickListener { owner.onUpdate(position, node) }
        view.findViewById<View>(R.id.comment_menu).setOnClickListener { owner.onBind(it, position, node) }
    }
}
