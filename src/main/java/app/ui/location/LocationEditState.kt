package app.ui.location

/**
 * Holds a location id plus renamed and homeChanged flags; toString prints all three.
 */
class LocationEditState {
   var id: String = ""
   var renamed: Boolean = false
   var homeChanged: Boolean = false

   override fun toString(): String {
      return "id=" + this.id + ", homeChanged=" + this.homeChanged + ", renamed=" + this.renamed
   }
}
