/*
 * Feeds a list footer with either zero rows or one row, chosen by state. DEFAULT gives no row,
 * ERROR a retry row, and PROGRESS a progress row. The view type is the state's ordinal, which
 * onCreateViewHolder maps back with CommentsStatus.fromValue.
 */
package app.cover

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import state.CommentsStatus
import rs.core.logDebug
import views.ViewUtils
import widgets.FooterLayoutIds

/**
 * Adapter for the list footer: a progress or a retry view.
 */
class FooterAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder?>() {
    var state: CommentsStatus = CommentsStatus.DEFAULT
        set(value) {
            // A full refresh is needed because both the item count and the view type depend on
            // state.
            field = value
            this.notifyDataSetChanged()
        }
    /**
     * message and retryListener are copied into a RetryViewHolder only when it is created, so
     * later changes do not reach a holder that already exists.
     */
    var message: String? = null
    var retryListener: RetryViewHolder.RetryListener? = null
    override fun getItemViewType(position: Int): Int {
        return state!!.ordinal
    }

    override fun getItemCount(): Int {
        return if (state === CommentsStatus.DEFAULT) 0 else 1
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        logDebug("FooterViewAdapter", "onCreateViewHolder: state=$viewType")
        return when (CommentsStatus.fromValue(viewType)) {
            CommentsStatus.ERROR -> {
                val errorView = ViewUtils.layoutInflater(parent)
                    .inflate(FooterLayoutIds.error, parent, false)
                RetryViewHolder(errorView, message, retryListener)
            }

            CommentsStatus.PROGRESS -> {
                val progressView = ViewUtils.layoutInflater(parent).inflate(FooterLayoutIds.progress, parent, false)
                Controller(progressView)
            }

            else -> {
                // DEFAULT has no row and never reaches this point; any other unhandled state
                // throws.
                throw IllegalArgumentException("Not implemented")
            }
        }
    }

    fun bindViewHolder(viewHolder: FooterViewHolder, position: Int) {
        viewHolder.bind()
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The cast requires every holder created above to be a FooterViewHolder.
        bindViewHolder(viewHolder as FooterViewHolder, position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
