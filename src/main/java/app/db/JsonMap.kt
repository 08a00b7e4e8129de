/*
 * Holds one json_map row: a string id and its JSON text.
 */
package app.db

public data class JsonMap(
  public val id: String,
  public val json: String,
) {
  override fun toString(): String = "Json_map(id=$id, json=$json)"
}
