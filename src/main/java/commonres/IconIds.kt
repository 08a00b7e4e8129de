package commonres

/** The platform's icons. */
object IconIds {
    @JvmField
    val ic_dialog_alert = android.R.drawable.ic_dialog_alert
}
