/*
 * Builds the window's native pieces on the activity of its window, which must be an AndroidWindow.
 * The nested classes each wrap an AlertDialog: a caller creates one through a factory method here,
 * sets its texts and callbacks, then calls show or open. Settings are read only when the dialog is
 * built, so a change made after showing does not reach the visible dialog. Each nested class
 * reports closing through its own callback or event rather than through NativeUi.
 */
package app.guide

import android.app.Activity
import android.app.AlertDialog
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import app.card.NotificationGuide
import app.localization.Localizer
import app.window.LandscapeWindow
import app.window2.AndroidWindow
import dialogs.DialogBuilder
import dialogs.OfferView
import rs.core.event.EventQueue
import rs.lib.mp.ui.ToastMessage
import subscriptions.SubscriptionNavigator

/**
 * The window's native screens over the landscape: the cards, dialogs, toasts and offers that guides,
 * prompts and ads show. Each is a plain dialog on the window's activity.
 */
class NativeUi(private val window: LandscapeWindow) {
    /**
     * Read anew on each call; if the window is not an AndroidWindow the cast throws, so every
     * factory here needs one.
     */
    val activity: Activity
        get() = (window as AndroidWindow).activity

    fun newCard() = Card(activity)

    fun createDialog() = PromptDialog(activity)

    /** A landscape's trial dialog; it shows itself once the caller has set it up. */
    fun createDialog(title: String, message: String?, type: Int) = DialogBuilder(activity, title, message, type)

    fun createToast() = Toast(activity)

    fun createOffer() = OfferView(activity)

    fun createNotificationGuide() = NotificationGuide(activity)

    fun createPaidFeatureOffer(buttonText: String, messageText: String?, saleType: Int) =
        PaidFeatureOffer(activity, buttonText, messageText, saleType)

    fun showSale() {
        SubscriptionNavigator.openSale(activity, false)
    }

    fun showExclusive() {
        SubscriptionNavigator.openWithFlag(activity, false)
    }

    /** A card with a title, a body and a button; seen once it has been shown and closed. */
    class Card(private val activity: Activity) {
        private var id: String? = null
        private var title: String? = null
        private var subtitle: String? = null
        private var body: CharSequence? = null
        private var buttonText = Localizer.translate("OK")
        private var onSeen: (() -> Unit)? = null
        private var onPrimaryAction: (() -> Unit)? = null
        private var onSecondaryAction: (() -> Unit)? = null
        private var dialog: AlertDialog? = null
        /**
         * Set once show has run and never reset, so isShown stays true after the card is closed or
         * disposed.
         */
        private var shown = false
        /**
         * Lets the dismiss listener tell a close by the button from any other close, so the
         * secondary action does not run after the primary one.
         */
        private var primaryDone = false
        val isChecked = false

        fun setId(value: String?) { id = value }
        fun setTitle(value: String) { title = value }
        fun setSubtitle(value: String) { subtitle = value }
        /**
         * Writes the same field as setSubtitle, so whichever of the two is called last wins.
         */
        fun setBadge(value: String) { subtitle = value }
        fun setBody(value: CharSequence?) { body = value }
        /**
         * Shares the body field with setBody; the later call wins.
         */
        fun setText(value: CharSequence) { body = value }
        fun setButtonText(value: String) { buttonText = value }
        /**
         * Shares buttonText with setButtonText; the default is the translated "OK".
         */
        fun setPrimaryButton(value: String) { buttonText = value }
        /** Images are fetched from the app's server; the card shows without them here. */
        fun setImage(name: String, locale: String? = null) {}
        fun setImageUrl(url: String, locale: String? = null) {}
        fun setOnSeen(callback: () -> Unit) { onSeen = callback }
        fun setOnPrimaryAction(callback: () -> Unit) { onPrimaryAction = callback }
        fun setOnSecondaryAction(callback: () -> Unit) { onSecondaryAction = callback }
        fun isShown() = shown

        fun show() {
            // Nulls are skipped before joining: subtitle "Tip" with no body gives "Tip", both
            // given give two lines, neither gives an empty message.
            val message = listOfNotNull(subtitle, body).joinToString("\n")
            val d = AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(buttonText) { _, _ ->
                    primaryDone = true
                    onPrimaryAction?.invoke()
                }
                .create()
            // Runs on every close, after the button's handler when the button closed it: onSeen
            // always, then onSecondaryAction only for a close by back or an outside tap.
            d.setOnDismissListener {
                dialog = null
                onSeen?.invoke()
                if (!primaryDone) onSecondaryAction?.invoke()
            }
            // Kept so dispose can close the card; the dismiss listener sets it back to null.
            dialog = d
            d.show()
            shown = true
        }

        fun dispose() {
            // The listener is removed first, so a close from dispose calls neither onSeen nor the
            // secondary action.
            dialog?.setOnDismissListener(null)
            dialog?.dismiss()
            dialog = null
        }
    }

    /** A question with a yes and a no, and an optional "remind me later" box. */
    class PromptDialog(private val activity: Activity) {
        private var title: String? = null
        private var positiveText = Localizer.translate("OK")
        private var negativeText = Localizer.translate("Cancel")
        private var cancelable = true
        private var remindShown = false
        /**
         * Built only by show when the remind option is on; before that, or without the option,
         * isRemindChecked answers false.
         */
        private var remindBox: CheckBox? = null
        private var onPositive: (() -> Unit)? = null
        private var onNegative: (() -> Unit)? = null
        private var onRemindChanged: (() -> Unit)? = null

        fun setTitle(value: String) { title = value }
        fun setPositiveText(value: String) { positiveText = value }
        fun setNegativeText(value: String) { negativeText = value }
        fun setImageName(name: String) {}
        fun setCancelable(value: Boolean) { cancelable = value }
        fun setRemindOptionShown(value: Boolean) { remindShown = value }
        fun onPositive(callback: () -> Unit) { onPositive = callback }
        fun onNegative(callback: () -> Unit) { onNegative = callback }
        fun onRemindChanged(callback: () -> Unit) { onRemindChanged = callback }
        fun isRemindChecked() = remindBox?.isChecked ?: false

        fun show() {
            val builder = AlertDialog.Builder(activity).setTitle(title).setCancelable(cancelable)
                .setPositiveButton(positiveText) { _, _ -> onPositive?.invoke() }
                .setNegativeButton(negativeText) { _, _ -> onNegative?.invoke() }
            if (remindShown) {
                val box = CheckBox(activity)
                box.text = Localizer.translate("Remind Me Later")
                // Fires on each toggle, whether checked or unchecked; the callback reads the state
                // through isRemindChecked.
                box.setOnCheckedChangeListener { _, _ -> onRemindChanged?.invoke() }
                remindBox = box
                builder.setView(box)
            }
            // Back or an outside tap, possible only when cancelable, calls onNegative as the no
            // button does; the buttons dismiss rather than cancel, so onNegative runs once either
            // way.
            builder.setOnCancelListener { onNegative?.invoke() }
            builder.create().show()
        }
    }

    /** A short message that the user closes. */
    class Toast(private val activity: Activity) {
        private var text = ""
        private var subtitle: String? = null
        private var onClose: ((Any?) -> Unit)? = null

        fun setText(value: String) { text = value }
        fun setSubtitle(value: String) { subtitle = value }
        fun setOnClose(callback: (Any?) -> Unit) { onClose = callback }

        fun show() {
            // text is never null, so the message is the text alone or the text and subtitle on two
            // lines.
            val d = AlertDialog.Builder(activity).setMessage(listOfNotNull(text, subtitle).joinToString("\n"))
                .setPositiveButton(Localizer.translate("OK"), null).create()
            // onClose gets a new ToastMessage with the text on every dismissal, whether by OK or
            // otherwise.
            d.setOnDismissListener { onClose?.invoke(ToastMessage(text, false)) }
            d.show()
        }
    }

    /**
     * Offers a paid feature of the full version: its button opens the purchase screen through the
     * callback given to [open]; the done event fires when the offer closes.
     */
    class PaidFeatureOffer(
        private val activity: Activity,
        private val buttonText: String,
        private val messageText: String?,
        val saleType: Int
    ) {
        /**
         * Dispatched on each dismissal, including the one that follows the purchase button, so it
         * fires after onPurchase too.
         */
        private val doneEvent = EventQueue()
        private var cancelable = true
        var offerCode: String? = null
            private set

        fun setCancelable(value: Boolean) { cancelable = value }
        fun setOfferCode(value: String) { offerCode = value }
        fun getDoneEvent() = doneEvent

        fun open(onPurchase: () -> Unit) {
            val content = LinearLayout(activity)
            val message = TextView(activity)
            // With no message the button text is shown instead, so messageText null and buttonText
            // "Unlock" shows "Unlock" above the button too.
            message.text = messageText ?: buttonText
            content.addView(message)
            val d = AlertDialog.Builder(activity).setView(content).setCancelable(cancelable)
                .setPositiveButton(buttonText) { _, _ -> onPurchase() }
                .setNegativeButton(Localizer.translate("Close"), null)
                .create()
            // A dismissal by either button, back or an outside tap each dispatches the done event
            // once.
            d.setOnDismissListener { doneEvent.dispatch() }
            d.show()
        }
    }

    /** Asks the platform host for a photo from [source]; [callback] gets it, or null. */
    fun pickImage(source: app.window.MaskDialog.Source, format: image.MaskBitmap.Format, callback: (image.MaskBitmap?) -> Unit) =
        window.maskDialog().pickImageFrom(source, format, callback)

    fun createMessageDialog() = MessageDialog(activity)

    /** A message with buttons; closing it, by a button or otherwise, calls the close callback. */
    class MessageDialog(private val activity: Activity) {
        // Made with the dialog, so setTitle and setMessage go straight into it; a second show
        // builds another dialog from the same builder.
        private val builder = AlertDialog.Builder(activity)
        // Only the first two are used by show: the first becomes the positive button, the second
        // the negative one.
        private val buttons = ArrayList<rs.lib.mp.ui.EventBox>()
        private var onClose: (() -> Unit)? = null

        fun setTitle(value: String) { builder.setTitle(value) }
        fun setMessage(value: String) { builder.setMessage(value) }
        fun addButton(value: rs.lib.mp.ui.EventBox) { buttons.add(value) }
        fun setOnClose(callback: () -> Unit) { onClose = callback }

        fun show() {
            // A button whose action is null still closes the dialog.
            buttons.getOrNull(0)?.let { b -> builder.setPositiveButton(b.text) { _, _ -> b.action?.invoke() } }
            buttons.getOrNull(1)?.let { b -> builder.setNegativeButton(b.text) { _, _ -> b.action?.invoke() } }
            // onClose runs on every dismissal, after the action of a pressed button.
            builder.setOnDismissListener { onClose?.invoke() }
            builder.create().show()
        }
    }
}
