/*
 * Adds a "random" category to the end of a category list. The category holds one landscape item
 * whose thumbnail follows the random controller's current landscape. setNewCategory sets the
 * new-badge flag ahead of time, and each filter call reads it. updateThumbnail refreshes a
 * category that filter already built.
 */
package app.filter

import app.localization.Localizer
import viewmodel.CategoryViewItem
import viewmodel.LandscapeViewItem

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer

class RandomCategoryProvider : ListFilter {
    private var newCategory = false

    /**
     * Returns a new list with the random category appended; the input list itself is not modified.
     */
    override fun filter(list: MutableList<CategoryViewItem>): List<CategoryViewItem> {
        val randomCategory = CategoryViewItem("random", Localizer.translate("Random"))
        if (newCategory) {
            randomCategory.isNew = true
        }
        randomCategory.items = arrayListOf(LandscapeViewItem("random", "#random").apply {
            thumbnailUrl = currentThumbnailUrl()
        })
        return list + randomCategory
    }

    fun setNewCategory(isNew: Boolean) {
        newCategory = isNew
    }

    fun updateThumbnail(categoryViewItem: CategoryViewItem) {
        // Expects the category built by filter, whose only item sits at index 0; a category with
        // no items throws here.
        val landscapeItem = categoryViewItem.items[0]
        landscapeItem.thumbnailUrl = currentThumbnailUrl()
    }

    private fun currentThumbnailUrl(): String? {
        val currentId = currentLandscapeId()
        // Yields null when the controller has no landscape id, which leaves the item without a
        // thumbnail.
        return currentId?.let { LandscapeServer.resolvePhotoThumbnailUrl(LandscapeServer.parseShortId(it)) }
    }

    /**
     * Returns the next random landscape once the current one has expired.
     */
    fun currentLandscapeId(): String? {
        val controller = YoModel.landscapeManager.randomController
        val currentId = controller.currentId
        val nextId = controller.nextId
        return if (controller.isCurrentExpired() && nextId != null) {
            nextId
        } else {
            currentId
        }
    }

}
