/*
 * Holds one card: a landscape, the category row it sits in and its index in that row, with
 * equality and hash built from all three fields.
 */
package app.organizer

import viewmodel.CategoryViewItem
import viewmodel.LandscapeViewItem

class CardItem(
	val position: Int,
	val category: CategoryViewItem,
	val landscape: LandscapeViewItem
) {
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is CardItem) return false

		if (position != other.position) return false
		if (category != other.category) return false
		if (landscape != other.landscape) return false

		return true
	}

	override fun hashCode(): Int {
		// Standard 31-multiplier combine over the same three fields equals compares, so equal
		// cards always share a hash.
		var result = position
		result = 31 * result + category.hashCode()
		result = 31 * result + landscape.hashCode()
		return result
	}

	override fun toString(): String {
		return "pos=$position, cat=${category.id}, landscape=${landscape.id}"
	}
}
