/*
 * Resource ids of organizer views, exposed as static fields for Java callers.
 */
package organizerres

import yo.app.R

object Ids {
    @JvmField
    val categoryList = R.id.category_list

    @JvmField
    val createLandscapeButton = R.id.create_landscape_button

    @JvmField
    val thumbnail = R.id.thumbnail
}
