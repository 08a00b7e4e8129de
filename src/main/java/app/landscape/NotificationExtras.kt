package app.landscape

/** Extras of the intents that notifications open the main screen with. */
object NotificationExtras {
    const val EXTRA_LOCATION_ID = "extra_location_id"
    const val EXTRA_ACTION_ID = "extra_action_id"
    const val EXTRA_MESSAGE = "extra_message"
}
