/*
 * Callbacks for binding, inserting, updating and removing list entries by position; bind and
 * update receive a CommentNode, while insert and remove receive a CommentItem.
 */
package app.listeners;

import android.view.View;

import comments.CommentNode;

public interface ItemActionListener {
	public void onBind(View view, int position, CommentNode item);
	public void onInsert(int position, CommentItem item);
	public void onUpdate(int position, CommentNode item);
	public void onRemove(int position, CommentItem item);
}
