/*
 * Shows a comment list in a RecyclerView whose view and adapter are handed in by bindViewModel,
 * and keeps it in step with a CommentViewModel scoped to the parent fragment. The view model
 * drives the fragment in two ways: through observed values (status, loading error, edit
 * visibility, comments, refresh) and through callbacks it stores (comment added, reply added,
 * menu, confirm, delete, report). The fragment turns these into adapter changes by wrapping
 * CommentItem rows in CommentTree groups. Row actions come back through itemListener, which asks
 * the view model to load more, hide, reply or build a popup menu. bindViewModel has to run before
 * any of these paths fire, since they read the lateinit fields it sets.
 */
package comments

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import app.android.BundleToMap
import app.listeners.CommentItem
import app.listeners.ItemActionListener

import app.localization.Localizer

import state.CommentsStatus
import models.MenuEntry

import parcel.ParcelableMap

import app.logging.Logger as Log

import res.DrawableIds
import res.MenuLayoutIds
import res.StyleIds

import commonres.BoolIds
import commonres.IconIds

import groups.AdapterGroup

import viewmodel.CommentViewModel

class CommentsFragment : Fragment() {
	private lateinit var parentListView: RecyclerView
	private lateinit var commentsAdapter: CommentsAdapter
	private lateinit var viewModel: CommentViewModel
	/**
	 * Set by setOnLoadingErrorListener; while null, loading errors are dropped.
	 */
	private var loadingErrorCallback: ((String?) -> Unit)? = null
	/**
	 * Set by setOnResultListener; while null, non-null statuses from the view model are dropped.
	 */
	private var resultCallback: ((CommentsStatus) -> Unit)? = null
	/**
	 * One flag shared by every delete snackbar. It is reset when a snackbar is shown and set by
	 * its Undo action, and the dismiss callback reads it to decide whether to commit the delete.
	 */
	private var undoPending = false

	/**
	 * The observers are kept as fields so onDestroy can remove the same instances that
	 * bindViewModel registered.
	 */
	private val refreshObserver : (Boolean?) -> Unit = { needRefresh -> onRefreshRequested(needRefresh) }
	private val resultObserver : (CommentsStatus?) -> Unit = { status -> onResultReceived(status) }
	private val commentsObserver : (List<CommentNode>?) -> Unit = { comments -> onCommentsChanged(comments) }
	private val editVisibilityObserver : (Boolean?) -> Unit = { visible -> onEditVisibilityChanged(visible) }

	/**
	 * Passed to every CommentItem this fragment creates, so row events from the adapter land here.
	 */
	private val itemListener : ItemActionListener = object : ItemActionListener {
		// Marks the row as loading and redraws it, then asks the view model to load the replies
		// under item.node.
		override fun onInsert(pos: Int, item: CommentItem) {
			Log.debug("CommentsFragment", "onShowMore: pos=$pos, item=${item.node}")
			item.loading = true
			commentsAdapter.notifyItemChanged(pos)
			viewModel.loadMore(item.node) { resource ->
				Log.debug("CommentsFragment", "onLoadMore: $resource")
				// A status of 1 keeps the row in its loading state and leaves the tree untouched.
				if (resource.status == 1) {
					item.loading = true
					commentsAdapter.notifyItemChanged(pos)
					return@loadMore
				}

				// The row is redrawn at the pos captured when the load was requested.
				item.loading = false
				commentsAdapter.notifyItemChanged(pos)
				// The restructuring below works on the item that requested the load, whatever row
				// it occupies now.
				val item = item
				item.apply {
					// An item without its own tree node is pulled out of its parent tree and
					// re-added inside a new CommentTree. An item that already has one is moved by
					// moveReplyToGroup.
					when(treeNode()) {
						null -> detachGroup(this)
						else -> moveReplyToGroup(this)
					}
				}
			}
		}

		override fun onRemove(pos: Int, item: CommentItem) {
			viewModel.hideMore(item.node)
		}

		// Only pos reaches the view model; the node is just logged.
		override fun onUpdate(pos: Int, item: CommentNode) {
			Log.debug("CommentsFragment", "onReply: pos=$pos, item=$item")
			viewModel.startReply(pos)
		}

		override fun onBind(view: View, pos: Int, item: CommentNode) {
			Log.debug("CommentsFragment", "onShowMenu: pos=$pos, item=$item")
			showCommentMenu(view, pos, item)
		}
	}

	companion object {
		/**
		 * hex is stored only when it is non-null, so otherwise the key is absent. bindViewModel
		 * passes every argument to viewModel.init.
		 */
		fun newInstance(shortLandscapeId: String, hex: String?) = CommentsFragment().apply {
			arguments = Bundle().apply {
				putString("shortId", shortLandscapeId)
				hex ?.also { putString("hex", it) }
			}
		}
	}

	/**
	 * Because setCancelable(false) is set, the back key or a tap outside does not close the
	 * dialog. OK removes the single comment at pos, and Cancel does nothing.
	 */
	private fun showConfirmDialog(pos: Int, message: String) {
		val builder = AlertDialog.Builder(requireActivity()).apply {
			setMessage(message)
			setPositiveButton("OK") { dialog, id -> onFirstConfirmed(pos, dialog, id) }
			setNegativeButton(Localizer.localize("Cancel")) { dialog, id -> onFirstDismissed(dialog, id) }
			setCancelable(false)
		}

		val dialog = builder.create()
		dialog.show()
	}

	private fun onFirstConfirmed(pos: Int, dialog: DialogInterface, id: Int) {
		viewModel.removeComment(pos)
	}

	private fun onFirstDismissed(dialog: DialogInterface, id: Int) {

	}

	/**
	 * Same dialog shape as showConfirmDialog, but OK removes the whole thread at pos.
	 */
	private fun showSecondConfirmDialog(pos: Int, message: String) {
		val builder = AlertDialog.Builder(requireActivity()).apply {
			setMessage(message)
			setPositiveButton("OK") { dialog, id -> onSecondConfirmed(pos, dialog, id) }
			setNegativeButton(Localizer.localize("Cancel")) { dialog, id -> onSecondDismissed(dialog, id) }
			setCancelable(false)
		}

		val dialog = builder.create()
		dialog.show()
	}

	private fun onSecondConfirmed(pos: Int, dialog: DialogInterface, id: Int) {
		viewModel.removeThread(pos)
	}

	private fun onSecondDismissed(dialog: DialogInterface, id: Int) {

	}

	/**
	 * The callback is registered before loadMenuItems, so the entries it delivers find it. Each
	 * call replaces the previous callback, so the popup always uses the view and pos of the latest
	 * request.
	 */
	private fun showCommentMenu(view: View, pos: Int, item: CommentNode) {
		viewModel.setMenuCallback { items ->
			showPopupMenu(view, pos, item, items)
		}

		viewModel.loadMenuItems(pos, item)
	}

	private fun showPopupMenu(view: View, pos: Int, item: CommentNode, items: List<MenuEntry>) {
		// On large screens the popup is built on a context themed with StyleIds.PopupMenu.
		val wrapper = when (resources.getBoolean(BoolIds.is_large_screen)) {
			true -> ContextThemeWrapper(activity, StyleIds.PopupMenu)
				.let { PopupMenu(it, view) }
			false -> PopupMenu(requireActivity(), view)
		}

		wrapper.apply {
			inflate(MenuLayoutIds.comment_popup)
			// The inflated layout is cleared and rebuilt from the entries, and each menu item
			// takes the id of its entry. onMenuItemClick and getMenuIcon depend on those ids.
			menu.apply () {
				clear()
				items.forEachIndexed { index, item ->
					add(Menu.NONE, item.id, Menu.NONE, item.title)
						.setIcon(getMenuIcon(item))
				}
			}

			setOnMenuItemClickListener { menuItem -> onMenuItemClick(pos, menuItem) }
		}.also { popup ->
			viewModel.setConfirmCallback { confirmPos, message -> showConfirmDialog(confirmPos, message) }
			viewModel.setSecondConfirmCallback { confirmPos, message -> showSecondConfirmDialog(confirmPos, message) }
			viewModel.setDeleteCallback { showDeleteSnackbar(view, item, it) }
			// shown through MenuPopupHelper so that the item icons are visible
			MenuPopupHelper(
				requireActivity(), popup.menu as MenuBuilder, view).apply {
				setForceShowIcon(true)
				show()
			}
		}
	}

	// item ids are the ids of the menu entries
	private fun onMenuItemClick(pos: Int, item: MenuItem): Boolean {
		// Ids 0 to 4 mean reply, report, edit, delete request and hide request, matching
		// getMenuIcon. Any other id does nothing, but the click is still reported as handled.
		when(item.itemId) {
			0 -> viewModel.startReply(pos)
			1 -> viewModel.report(pos)
			2 -> viewModel.edit(pos)
			3 -> viewModel.requestDelete(pos)
			4 -> viewModel.requestHide(pos)
		}

		return true
	}

	private fun onCommentsChanged(comments: List<CommentNode>?) {
		// A null list throws IllegalStateException.
		val value = checkNotNull(comments)
		// an empty adapter gets the whole list
		if (commentsAdapter.itemCount == 0) {
			appendComments(value)
		} else if (value.isEmpty()) {
			commentsAdapter.clear()
		}
	}

	fun onLoadingErrorUpdated(message: String?) {
		loadingErrorCallback?.invoke(message)
	}

	private fun onResultReceived(status: CommentsStatus?) {
		if (status != null) {
			resultCallback?.invoke(status)
		}
	}

	private fun onEditVisibilityChanged(visible: Boolean?) {
		// While the edit area is visible, input is disabled on the child CommentEditFragment, if
		// one exists under its tag.
		val value = checkNotNull(visible)
		this.getEditFragment()
			?.setInputEnabled(!value)
	}

	private fun onRefreshRequested(needRefresh: Boolean?) {
		// Posting defers notifyDataSetChanged to a later message on the list view's thread. The
		// needRefresh value is not read.
		parentListView.post {
			notifyAdapterChanged()
		}
	}

	private fun notifyAdapterChanged() {
		commentsAdapter.notifyDataSetChanged()
	}

	private fun showDeleteSnackbar(view: View, node: CommentNode, pos: Int) {
		// The comment leaves the adapter at once, but the view model is only told to delete it
		// when the snackbar closes without Undo.
		// A reply goes back to its index among its tree's children, not to its list position.
		val restorePos = (commentsAdapter.getItem(pos) as? CommentItem)?.let { it.tree()?.indexOf(it.treeNode() ?: it)?.minus(1) } ?: pos
		val item = removeCommentAt(pos)
		val snackBar = Snackbar.make(view, Localizer.localize("Comment deleted"), Snackbar.LENGTH_SHORT)

		// Reset for each snackbar, so an Undo on an earlier one does not block this delete.
		undoPending = false
		snackBar
			.setAction(Localizer.localize("Undo")) {
				Log.debug("CommentsFragment", "snackbar: undo")
				undoPending = true
				restoreComment(restorePos, item)
			}
			.addCallback(object : Snackbar.Callback() {
				// Called however the snackbar closes, including after its action. After Undo the
				// flag is true, so commitDelete is skipped.
				override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
					Log.debug("CommentsFragment", "snackbar: dismissed, pos=$pos, cancelled=$undoPending")
					if (!undoPending)
						viewModel.commitDelete(node)
				}
			})
			.show()
	}

	/**
	 * An unknown id gives a null drawable, so the menu item shows no icon.
	 */
	private fun getMenuIcon(entry: MenuEntry): Drawable? {
		val iconType = when (entry.id) {
			0 -> DrawableIds.ic_action_reply
			1 -> IconIds.ic_dialog_alert
			2 -> DrawableIds.ic_action_edit
			3 -> DrawableIds.ic_action_remove
			4 -> DrawableIds.ic_action_cancel
			else -> null
		}

		return iconType?.let {
			ContextCompat.getDrawable(requireActivity(), it)
		}
	}

	/**
	 * Each node becomes a depth-1 CommentItem with no parent, wrapped in its own expanded
	 * CommentTree and appended in list order. The elapsed time is logged.
	 */
	private fun appendComments(comments : List<CommentNode>) {
		val t1 = System.currentTimeMillis()
		comments.forEach { node ->
			val item = CommentItem(null, node, 1, itemListener)
			CommentTree(item).apply {
				item.attachTree(this)
				commentsAdapter.addItem(this)
				setExpanded(true)
			}
		}

		val t2 = System.currentTimeMillis()
		Log.debug("CommentsFragment", "populateComments: fininshed in ${t2 - t1} ms ")
	}

	private fun moveReplyToGroup(item: CommentItem) {
		// Both the tree and the item's tree node must exist, or checkNotNull throws. The position
		// is read before removal, so the new group goes back where the old one was.
		val tree = checkNotNull(item.tree())

		val treeNode = checkNotNull(item.treeNode())

		val pos = tree.positionOf(treeNode)
		tree.remove(treeNode)
		insertGroupAt(item, tree, pos)
	}

	/**
	 * With a tree, an item that had a tree node is rewrapped in a new CommentTree, and pos at or
	 * past childCount appends. Without a tree, the slot comes from the item's index in the view
	 * model's current list, and pos is only checked against NO_POSITION. For example, index 5 with
	 * topCount 3 appends. The method returns silently if that list is null or no longer holds the
	 * comment.
	 */
	private fun restoreComment(pos: Int, item: CommentItem) {
		var node : AdapterGroup = item
		val tree = item.tree()
		if (tree != null) {
			if (item.treeNode() != null) {
				node = CommentTree(item)
				item.attachTree(node)
			}

			if (pos >= tree.childCount()) {
				tree.add(node)
			} else {
				tree.insert(pos, node)
			}

			(node as? CommentTree)?.setExpanded(true)
		} else {
			if (pos == RecyclerView.NO_POSITION)
				return

			val comment = item.node
			node = CommentTree(item)
			item.attachTree(node)
			val comments = viewModel.comments.value as List<CommentNode>? ?:
				return

			var newPos =
				comments.indexOf(comment)
			if (newPos == RecyclerView.NO_POSITION)
				return

			if (newPos >= commentsAdapter.topCount()) {
				commentsAdapter.addItem(node)
			} else {
				commentsAdapter.insertItem(newPos, node)
			}
			node.setExpanded(true)
		}
	}

	/**
	 * The mail is sent through a chooser. If no app can handle it, a toast is shown instead of
	 * throwing.
	 */
	private fun sendReportEmail(subject: String, message: CharSequence) {
		val intent : Intent = Intent(Intent.ACTION_SENDTO).apply {
			type = "message/rfc822"
			data = Uri.parse("mailto:")
			putExtra(Intent.EXTRA_EMAIL, arrayOf("abuse@contact.example"))
			putExtra(Intent.EXTRA_SUBJECT, subject)
			putExtra(Intent.EXTRA_TEXT, message)
		}

		try {
			startActivity(Intent.createChooser(intent, "Send mail..."))
		} catch (ex: ActivityNotFoundException) {
			Toast.makeText(
				activity,
				"There are no email clients installed.",
				Toast.LENGTH_SHORT
			).show()
		}
	}

	private fun detachGroup(item: CommentItem) : CommentTree {
		val tree = checkNotNull(item.tree())
		// The index is taken before removal so the replacement group reuses it.
		val pos = tree.indexOf(item)
		tree.remove(item)
		return insertGroupAt(item, tree, pos)
	}

	/**
	 * A pos greater than size appends; otherwise the group is inserted at pos - 1. For example,
	 * pos 4 in a tree of size 6 goes to index 3, and pos 6 goes to index 5.
	 */
	private fun insertGroupAt(item: CommentItem, tree: CommentTree, pos: Int): CommentTree {
		val node = CommentTree(item)
		item.attachTree(node)
		if (pos > tree.size()) {
			tree.add(node)
		} else {
			tree.insert(pos - 1, node)
		}

		node.setExpanded(true)
		return node
	}

	/**
	 * There are three cases. A row with no tree removes its whole adapter group. A row with
	 * replies removes its tree node, so the replies go with it. A leaf row is removed from its
	 * tree alone. The item is returned so restoreComment can put it back. A row that is not a
	 * CommentItem throws on the cast.
	 */
	private fun removeCommentAt(pos: Int) : CommentItem {
		val item = commentsAdapter.getItem(pos) as CommentItem
		val tree = item.tree()
		if (tree == null) {
			val group = commentsAdapter.groupAt(pos)
			commentsAdapter.removeGroup(group)
		} else if (item.node.replies.isNotEmpty()) {
			val treeNode = item.treeNode()
			if (treeNode != null) {
				tree.remove(treeNode)
			}
		} else {
			tree.remove(item)
		}

		return item
	}

	private fun getEditFragment(): CommentEditFragment? {
		return (childFragmentManager.findFragmentByTag("CommentEditFragment") as CommentEditFragment?)
	}

	/**
	 * A null parentId makes a new top-level group at pos, or appends it when pos is at or past
	 * topCount. Otherwise the parent is taken to be the row just above pos. A node that has
	 * replies gets its own CommentTree.
	 */
	private fun insertReply(pos: Int, node: CommentNode) {
		val parentId = node.parentId
		val item : AdapterGroup;
		if (parentId == null) {
			val parentPos = pos
			val item = CommentItem(null, node, 1, itemListener)
			val group = CommentTree(item)
			item.attachTree(group)
			if (parentPos >= commentsAdapter.topCount()) {
				commentsAdapter.addItem(group)
			} else {
				commentsAdapter.insertItem(parentPos, group)
			}
			group.setExpanded(true)
			return
		}

		val parent = commentsAdapter.getItem(pos - 1) as CommentItem
		if (node.replies.isEmpty()) {
			item = CommentItem(parent.node, node, parent.depth + 1, itemListener, parent.tree())
		} else {
			val commentItem = CommentItem(parent.node, node, parent.depth + 1, itemListener, parent.tree())
			val group = CommentTree(commentItem)
			commentItem.attachTree(group)
			item = group
		}

		// position of the new reply among the parent's replies
		val children = parent.node.replies
		// The reply is placed at its index among the parent's replies. For example, index 2 in a
		// tree node with 2 children appends. If the node is not among the replies, or the parent
		// has no tree node, nothing is added.
		val newPosInParent =
			children.indexOf(node)
		if (newPosInParent == RecyclerView.NO_POSITION)
			return

		val treeNode = parent.treeNode()
			?: return

		if (newPosInParent >= treeNode.childCount()) {
			treeNode.add(item)
		} else {
			treeNode.insert(newPosInParent, item)
		}

		(item as? CommentTree)?.setExpanded(true)
	}

	private fun insertComment(pos: Int, node: CommentNode) {
		// With no position, the comment becomes a new first row with no tree.
		if (pos == RecyclerView.NO_POSITION) {
			commentsAdapter.insertItem(0, CommentItem(null, node, 1, itemListener, null))
			return
		}

		val pos = pos
		val parent = commentsAdapter.getItem(pos) as CommentItem
		// When the node has more than one reply or the parent has a tree node, the comment is
		// appended under that node only if it is a CommentTree. Otherwise the parent row is
		// rewrapped in a new group, placed as in insertGroupAt.
		if (node.replies.size > 1 || parent.treeNode() != null) {
			val treeNode = parent.treeNode()
			if (treeNode != null && treeNode is CommentTree) {
				treeNode.add(CommentItem(parent.node, node, parent.depth + 1, itemListener, treeNode))
			}
		} else {
			val tree = parent.tree()
				?: return

			val pos = tree.indexOf(parent)
			tree.remove(parent)
			val node = CommentTree(parent)
			parent.attachTree(node)
			if (pos > tree.size()) {
				tree.add(node)
			} else {
				tree.insert(pos - 1, node)
			}

			node.setExpanded(true)
		}
	}

	fun bindViewModel(parentListView: RecyclerView, commentsAdapter: CommentsAdapter) {
		this.parentListView = parentListView
		this.commentsAdapter = commentsAdapter

		// The view model is scoped to the parent fragment, so it is shared with that fragment.
		// requireParentFragment throws if there is none.
		viewModel = ViewModelProvider(requireParentFragment())
			.get(CommentViewModel::class.java)
			.also {
				it.status.observe(resultObserver)
				it.loadingError.observe(::onLoadingErrorUpdated)
				it.editVisibility.observe(editVisibilityObserver)
				it.setCommentsLoadedCallback { items -> appendComments(items) }
				it.comments.observe(commentsObserver)
				it.setCommentAddedCallback { pos, item -> insertComment(pos, item) }
				it.setReplyAddedCallback { pos, item -> insertReply(pos, item) }
				// The refresh observer is added only if it is not already registered.
				if (!it.refresh.hasObserver(refreshObserver)) {
					it.refresh.observe(refreshObserver)
				}

				it.setReportCallback { subject, message -> sendReportEmail(subject, message) }
			}

		// init runs after every observer and callback is registered, so anything it produces
		// reaches them.
		val args = requireArguments()
		viewModel.init(ParcelableMap(BundleToMap.toMap(args)))
	}

	override fun onDestroy() {
		// Removal is skipped when bindViewModel never ran, since the lateinit viewModel would
		// throw.
		if (::viewModel.isInitialized) {
			viewModel.editVisibility.removeObserver(editVisibilityObserver)
			viewModel.comments.removeObserver(commentsObserver)
			viewModel.status.removeObserver(resultObserver)
			viewModel.loadingError.removeObserver(::onLoadingErrorUpdated)
			viewModel.refresh.removeObserver(refreshObserver)
		}

		super.onDestroy()
	}

	/**
	 * Replaces any earlier listener; null clears it.
	 */
	fun setOnLoadingErrorListener(listener: ((String?) -> Unit)?) {
		loadingErrorCallback = listener
	}

	/**
	 * Replaces any earlier listener; null clears it.
	 */
	fun setOnResultListener(listener: ((CommentsStatus) -> Unit)?) {
		resultCallback = listener
	}
}
