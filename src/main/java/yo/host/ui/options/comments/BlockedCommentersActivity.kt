/*
 * Shows the list of blocked commenters and lets the user unblock them; the view model owns all
 * data and the activity only renders it. doCreate wires the toolbar, a RecyclerView adapter and
 * three view-model hooks (UI state, list changes, title) before calling start, and doDestroy
 * detaches them. A full UiState replaces the whole list, while ListChange events update single
 * rows by position. An unblock tap travels from the row's view holder through the adapter's
 * listener to viewModel.unblock, carrying the row's current position.
 */
package yo.host.ui.options.comments

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.localization.Localizer
import em.ListChange
import em.UiState
import kd.BlockedCommentersViewModel
import kd.CommenterItem
import oc.AppHost
import u8.layoutInflater
import u8.setShown
import u8.setVisible
import xl.AppActivity
import yo.app.R
import yo.ui.view.ProgressView

class BlockedCommentersActivity : AppActivity(AppHost.readinessChecker) {
    /**
     * Null states are not tolerated: checkNotNull throws IllegalStateException, so every state the
     * view model publishes must be non-null.
     */
    private val uiStateObserver: (UiState?) -> Unit = {
        renderState(checkNotNull(it))
    }

    private val titleObserver: (String) -> Unit = { title: String ->
        onTitleChanged(title)
    }

    private lateinit var viewModel: BlockedCommentersViewModel

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.blocked_commenters_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(::onNavigationClick)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // The adapter has to be installed before the next step, because commenterAdapter reads it
        // back from recyclerView.adapter and throws if it is still null.
        recyclerView.adapter = CommenterAdapter(emptyList())

        // Each view holder copies the listener when it is created, so the listener must be set
        // before the first rows are laid out; one set later would not reach holders that already
        // exist.
        commenterAdapter.setUnblockListener { position -> unblockCommenter(position) }

        viewModel = ViewModelProvider(this).get(BlockedCommentersViewModel::class.java)
        // The observers and the list-change callback are registered before start, so whatever
        // start publishes already has a receiver.
        viewModel.state.addObserver(uiStateObserver)
        viewModel.setOnListChange { listState: ListChange ->
            onListStateChanged(listState)
        }
        viewModel.title.addObserver(titleObserver)

        viewModel.start(intent.extras)
    }

    override fun doDestroy() {
        // The state and title observers are removed, and the list-change callback is replaced
        // with one that holds no reference to this activity.
        viewModel.state.removeObserver(uiStateObserver)
        viewModel.title.removeObserver(titleObserver)
        viewModel.setOnListChange { _: ListChange -> }
        super.doDestroy()
    }

    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    /**
     * Each of the three views is visible exactly when its own flag is set, but content is filled
     * only by the first matching branch, in the order loading, error, success. A state with none
     * of the flags set hides all three views and fills nothing.
     */
    private fun renderState(uiState: UiState) {
        progressView.setVisible(uiState.isLoading)
        retryView.setVisible(uiState.isError)
        recyclerView.setVisible(uiState.isSuccess)

        if (uiState.isLoading) {
            progressView.setText(Localizer.translate("Please wait..."))
        } else if (uiState.isError) {
            messageView.text = uiState.errorMessage ?: Localizer.translate("Error")
            retryButton.text = Localizer.translate("Retry")
            // Setting the listener again on every error render replaces the previous one, so
            // repeated errors do not stack click handlers.
            retryButton.setOnClickListener(::onRetryClick)
        } else if (uiState.isSuccess) {
            // A success state must carry data, otherwise checkNotNull throws; the cast to
            // List<CommenterItem> does not check the elements.
            showCommenters(checkNotNull(uiState.data) as List<CommenterItem>)
        }
    }

    private fun onRetryClick(view: View) {
        viewModel.retry()
    }

    private fun onListStateChanged(listState: ListChange) {
        // isChanged is tested first, so an event with both flags set only refreshes the row, and
        // an event with neither flag does nothing. The position must be valid for the adapter's
        // current list.
        if (listState.isChanged) {
            commenterAdapter.notifyItemChanged(listState.position)
        } else if (listState.isRemoved) {
            commenterAdapter.notifyItemRemoved(listState.position)
        }
    }

    private fun onTitleChanged(title: String) {
        setTitle(title)
    }

    private fun showCommenters(commenters: List<CommenterItem>) {
        // The adapter keeps this list reference as its data, and notifyDataSetChanged rebinds
        // every visible row.
        commenterAdapter.setCommenters(commenters)
        commenterAdapter.notifyDataSetChanged()
    }

    private fun unblockCommenter(position: Int) {
        viewModel.unblock(position)
    }

    /**
     * Holds the current commenter list and passes the unblock listener to each holder it creates.
     */
    private class CommenterAdapter(
        private var commenters: List<CommenterItem>
    ) : RecyclerView.Adapter<CommenterViewHolder>() {
        private var unblockListener: ((Int) -> Unit)? = null

        override fun getItemCount(): Int {
            return commenters.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommenterViewHolder {
            val view = parent.layoutInflater().inflate(R.layout.commenter_list_item, parent, false)
            return CommenterViewHolder(view).also {
                it.setUnblockListener(unblockListener)
            }
        }

        override fun onBindViewHolder(holder: CommenterViewHolder, position: Int) {
            holder.bind(commenters[position])
        }

        fun setUnblockListener(listener: ((Int) -> Unit)?) {
            unblockListener = listener
        }

        fun setCommenters(commenters: List<CommenterItem>) {
            this.commenters = commenters
        }
    }

    private class CommenterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private var unblockListener: ((Int) -> Unit)? = null

        fun bind(commenter: CommenterItem) {
            nameView.text = commenter.name
            // While an unblock is in progress, the button is hidden through setShown and the row's
            // progress view is shown in its place.
            unblockButton.setShown(!commenter.isInProgress)
            unblockButton.text = Localizer.translate("Unblock")
            unblockButton.setOnClickListener(::onUnblockClick)

            progressView.setVisible(commenter.isInProgress)
        }

        fun setUnblockListener(listener: ((Int) -> Unit)?) {
            unblockListener = listener
        }

        private fun onUnblockClick(view: View) {
            // The position is read when the button is clicked, not when the row is bound, so rows
            // that shifted after a removal report their current index. NO_POSITION, which
            // RecyclerView returns while a row is being removed or a layout is pending, is
            // ignored.
            if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                unblockListener?.invoke(bindingAdapterPosition)
            }
        }

        /**
         * These getters call findViewById on every access instead of caching the view.
         */
        private val unblockButton: Button
            get() = itemView.findViewById(R.id.button)

        private val nameView: TextView
            get() = itemView.findViewById(R.id.text)

        private val progressView: View
            get() = itemView.findViewById(R.id.progress)
    }

    private val commenterAdapter: CommenterAdapter
        get() = checkNotNull(recyclerView.adapter) as CommenterAdapter

    /**
     * The message view and the retry button are looked up inside retryView, so their ids only need
     * to be unique within that container.
     */
    private val messageView: TextView
        get() = retryView.findViewById(R.id.message)

    private val recyclerView: RecyclerView
        get() = findViewById(R.id.list)

    private val progressView: ProgressView
        get() = findViewById(R.id.progress)

    private val retryButton: Button
        get() = retryView.findViewById(R.id.button)

    private val retryView: View
        get() = findViewById(R.id.retry)

}
