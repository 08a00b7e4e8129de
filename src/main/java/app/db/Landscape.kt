/*
 * Carries one landscape row. SQL integers arrive as Long and text as String. The nullable
 * properties are the only ones that can hold a NULL column.
 */
package app.db

public data class Landscape(
  public val landscape_id: String,
  public val is_new: Long,
  public val is_notified: Long,
  public val like_status: Long,
  public val is_reload_pending: Long,
  public val timestamp: Long?,
  public val portrait_info: String?,
  public val landscape_info: String?,
  public val files_expiration_gmt: Long,
  public val trial_days_counter: Long,
  public val is_trial_day_notification_pending: Long,
  public val trial_timestamp: Long,
  public val server_json: String?,
  public val views_json: String?,
  public val custom_json: String?,
  public val is_rewarded_trial: Long,
  public val open_counter: Long,
  public val server_version_check_timestamp: Long,
)
