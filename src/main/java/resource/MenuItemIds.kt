package resource

import yo.app.R

/** Views of the footer row that offers a retry, and of the landscape cover. */
object MenuItemIds {
    @JvmField
    val progress = R.id.progress

    @JvmField
    val retryButton = R.id.retry_button

    @JvmField
    val errorText = R.id.error_text

    @JvmField
    val thumbnailCover = R.id.thumbnail_cover

    @JvmField
    val landscapeCover = R.id.landscape_cover
}
