package app.db

/**
 * A location row: its id and a JSON payload held as text.
 */
data class Location(
  val locationId: String,
  val json: String,
)
