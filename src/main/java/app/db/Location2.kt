/*
 * Pairs a location identifier with a JSON string in one value.
 */
package app.db

data class Location2(
  val locationId: String,
  val json: String,
)
