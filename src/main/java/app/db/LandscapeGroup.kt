/*
 * Bundles a row id, group and showcase ids, and server and local JSON text.
 */
package app.db

data class LandscapeGroup(
  val id: Long,
  val groupId: Long,
  val showcaseId: Long,
  val serverJson: String,
  val localJson: String,
)
