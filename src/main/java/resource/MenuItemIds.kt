package resource

import yo.app.R

/** Views of the footer row that offers a retry. */
object MenuItemIds {
    @JvmField
    val progress = R.id.progress

    @JvmField
    val retryButton = R.id.retry_button

    @JvmField
    val errorText = R.id.error_text
}
