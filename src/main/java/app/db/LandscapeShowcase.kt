/*
 * Holds one landscape_showcase row, in which only server_json may be null.
 */
package app.db

data class Landscape_showcase(
  val id: Long,
  val timestamp: String,
  val group_count: Long,
  val is_first_load: Long,
  val version_check_timestamp: Long,
  val server_json: String?,
)
