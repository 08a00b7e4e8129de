/*
 * Builds a comment tree by recursion: each child without children of its own becomes a leaf item,
 * and each child with children becomes a nested subtree, already expanded, one depth level deeper.
 */
package comments

import app.listeners.CommentItem
import treelist.TreeNode

class CommentTree(item: CommentItem) : TreeNode(item) {
    init {
        val map = HashMap<Any?, CommentItem>()
        val id = item.node.id
        map[id] = item
        for (child in item.node.children) {
            if (child.children.size == 0) {
                this.addChild(CommentItem(item.node, child, item.depth + 1, item.owner, this))
            } else {
                val childItem = CommentItem(item.node, child, item.depth + 1, item.owner, this)
                val node = CommentTree(childItem)
                childItem.setTreeNode(node)

                this.addChild(node)
                node.setExpanded(true)
            }
        }
    }
}
