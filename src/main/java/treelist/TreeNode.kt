package treelist

import groups.AdapterGroup

/**
 * A subtree of a tree list: its head row, then, while expanded, the rows of its children.
 * Positions count the head as 0, so the first child stands at position 1.
 */
open class TreeNode(private val head: AdapterGroup) : AdapterGroup() {
    private val children = ArrayList<AdapterGroup>()
    private var expanded = false
    internal var adapter: RecyclerAdapterBase? = null

    override fun collectRows(out: MutableList<AdapterGroup>) {
        head.collectRows(out)
        if (expanded) children.forEach { it.collectRows(out) }
    }

    override fun invalidate() {
        adapter?.onRowsChanged() ?: super.invalidate()
    }

    fun setExpanded(value: Boolean) {
        if (expanded == value) return
        expanded = value
        invalidate()
    }

    fun addChild(child: AdapterGroup) = insert(children.size, child)

    fun add(child: AdapterGroup) = addChild(child)

    /** Puts [child] at child index [index]. */
    fun insert(index: Int, child: AdapterGroup) {
        child.parent = this
        children.add(index.coerceIn(0, children.size), child)
        invalidate()
    }

    fun remove(child: AdapterGroup) {
        if (!children.remove(child)) return
        child.parent = null
        invalidate()
    }

    /** The position of [child] under the head, or 0 when it isn't a child. */
    fun indexOf(child: AdapterGroup): Int = children.indexOf(child) + 1

    fun positionOf(child: AdapterGroup): Int = indexOf(child)

    fun childCount(): Int = children.size

    fun size(): Int = children.size
}
