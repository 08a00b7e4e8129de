/*
 * Builds the footer row for the error state. It hides the progress view, shows a localized Retry
 * button, and shows the error text only when a message was given. Clicks go to the optional
 * RetryListener.
 */
package app.cover

import android.view.View
import android.widget.Button
import android.widget.TextView
import app.localization.Localizer
import resource.MenuItemIds
import views.ViewUtils

class RetryViewHolder(
    itemView: View,
    message: String?,
    listener: RetryListener?
) : FooterViewHolder(itemView) {
    private val retryListener: RetryListener?
    private val message: String?


    interface RetryListener {
        fun onRetry()
    }

    init {
        this.message = message
        this.retryListener = listener
    }

    override fun bind() {
        val progress = itemView.findViewById<View>(MenuItemIds.progress)
        ViewUtils.setVisible(progress, false)

        val retry = itemView.findViewById<Button>(MenuItemIds.retryButton)
        retry.text = Localizer.get("Retry")
        retry.setOnClickListener(this::onRetryClicked)

        val errorView = itemView.findViewById<TextView>(MenuItemIds.errorText)
        // A null message hides the text view and leaves its text unchanged.
        ViewUtils.setVisible(errorView, message != null)
        if (message != null) {
            errorView.text = message
        }
    }

    private fun onRetryClicked(v: View?) {
        // Without a listener, clicking Retry does nothing.
        if (this.retryListener != null) {
            this.retryListener.onRetry()
        }
    }
}
