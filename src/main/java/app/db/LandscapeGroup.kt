package app.db

/**
 * One landscape_group row. Both JSON fields are non-null here, unlike in the showcase.
 */
data class Landscape_group(
  val id: Long,
  val group_id: Long,
  val showcase_id: Long,
  val server_json: String,
  val local_json: String,
)
