package resource

import yo.app.R

/** Views of the footer row that offers a retry, of the landscape cover, and of choice dialogs. */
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

    @JvmField
    val okButton = R.id.ok_button

    @JvmField
    val title = R.id.title

    @JvmField
    val description = R.id.description

    @JvmField
    val radio = R.id.radio
}
