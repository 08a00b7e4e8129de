/*
 * Layout resource ids for the organizer's list rows, exposed as static fields so Java code reads
 * them without going through the object instance.
 */
package organizerres

import yo.app.R

object Layouts {
    @JvmField
    val loadingCategoryItem = R.layout.loading_category_item

    @JvmField
    val createLandscapeItem = R.layout.create_landscape_item

    @JvmField
    val randomCategoryItem = R.layout.random_category_item

    @JvmField
    val landscapeItem = R.layout.landscape_item
}
