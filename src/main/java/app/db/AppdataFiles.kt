/*
 * Holds one appdata_files row: a file path and its expiration text.
 */
package app.db

data class Appdata_files(
  val file_path: String,
  val expiration_gmt: String,
)
