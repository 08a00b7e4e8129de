/*
 * A trial dialog for a landscape, built in code rather than by the caller. The constructor only
 * posts show() to the main looper, so the setters called right after construction, in the same
 * main-thread task, shape the content; a setter called after show() has run changes nothing on
 * screen. show() lays out text lines and buttons in a vertical layout, and the dismiss listener
 * clears the held dialog and fires closeEvent. setVisible and close act on the held dialog, so
 * both do nothing before show() has run or after a dismissal.
 */
package dialogs

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.localization.Localizer
import rs.core.event.EventQueue
import subscriptions.SubscriptionNavigator
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel

/**
 * A landscape's trial dialog: unlocking buys the full version, a rewarded video extends the trial,
 * and another landscape may be picked instead. It shows itself once the caller has set it up.
 */
class DialogBuilder(private val activity: Activity, private val title: String, private val message: String?, val type: Int) {
    private val closeEvent = EventQueue()
    private var dialog: AlertDialog? = null
    /**
     * Hides the trial-days line when true, whatever the counter says.
     */
    private var expired = false
    private var unlockButtonText = Localizer.translate("Unlock")
    private var unlockDescription: String? = null
    private var rewardedVideo = false
    private var rewardText: String? = null
    private var selectLandscapeVisible = false
    private var selectLandscapeText = Localizer.translate("Select a landscape")
    private var cancelable = true
    private var canceledOnTouchOutside = true
    /**
     * -1 hides the days line; any value from 0 up shows it while not expired.
     */
    private var trialDaysCounter = -1
    var coverId: String? = null
        private set
    /**
     * Receives a SKIPPED result from watchVideo when the owner has no rewarded ad.
     */
    private var onRewardedVideoResult: ((Any?) -> Unit)? = null
    private var onSelectLandscape: (() -> Unit)? = null
    private var onCancel: (() -> Unit)? = null
    private var onUnlockClick: (() -> Unit)? = null

    init {
        // Posting defers building until the current main-thread task, including the caller's
        // setters, has finished.
        Handler(Looper.getMainLooper()).post { show() }
    }

    fun setExpired(value: Boolean) { expired = value }
    fun setUnlockButtonText(value: String) { unlockButtonText = value }
    fun setUnlockDescription(value: String) { unlockDescription = value }
    fun enableRewardedVideo() { rewardedVideo = true }
    fun setRewardText(value: String) { rewardText = value }
    fun setCancelable(value: Boolean) { cancelable = value }
    fun setCanceledOnTouchOutside(value: Boolean) { canceledOnTouchOutside = value }
    fun setSelectLandscapeVisible(value: Boolean) { selectLandscapeVisible = value }
    fun setSelectLandscapeText(value: String) { selectLandscapeText = value }
    fun setCoverId(value: String?) { coverId = value }
    fun setTrialDaysCounter(value: Int) { trialDaysCounter = value }
    fun setOnRewardedVideoResult(callback: (Any?) -> Unit) { onRewardedVideoResult = callback }
    fun setOnSelectLandscape(callback: () -> Unit) { onSelectLandscape = callback }
    fun setOnCancel(callback: () -> Unit) { onCancel = callback }
    fun setOnUnlockClick(callback: () -> Unit) { onUnlockClick = callback }
    fun closeEvent() = closeEvent

    fun setVisible(value: Boolean) {
        // hide keeps the dialog alive for a later show; neither call fires the dismiss listener.
        if (value) dialog?.show() else dialog?.hide()
    }

    fun close() {
        // Dismissing runs the dismiss listener, which clears the dialog and dispatches closeEvent.
        dialog?.dismiss()
    }

    private fun show() {
        val content = LinearLayout(activity)
        content.orientation = LinearLayout.VERTICAL
        // listOfNotNull drops a null message or description; e.g. counter 3, not expired, adds
        // Localizer.formatDays(3) as the last line.
        val lines = listOfNotNull(message, unlockDescription,
            if (trialDaysCounter >= 0 && !expired) Localizer.formatDays(trialDaysCounter) else null)
        for (line in lines) content.addView(TextView(activity).apply { text = line })
        content.addView(button(unlockButtonText) {
            // The subscription screen opens first, then the caller's callback runs; the dialog
            // itself stays open.
            SubscriptionNavigator.open(activity)
            onUnlockClick?.invoke()
        })
        if (rewardedVideo) {
            // The label is the translated "Watch video", plus ", " and the reward text when one is
            // set.
            content.addView(button(listOfNotNull(Localizer.translate("Watch video"), rewardText).joinToString(", ")) {
                watchVideo()
            })
        }
        if (selectLandscapeVisible) content.addView(button(selectLandscapeText) { onSelectLandscape?.invoke() })
        val d = AlertDialog.Builder(activity).setTitle(title).setView(content).setCancelable(cancelable).create()
        // Set on the built dialog, as the builder has no such option.
        d.setCanceledOnTouchOutside(canceledOnTouchOutside)
        // Runs only on a cancel (back, or a touch outside when allowed); the dismiss listener
        // below runs on every close, a cancel included.
        d.setOnCancelListener { onCancel?.invoke() }
        d.setOnDismissListener {
            // Clearing first makes later setVisible and close calls do nothing.
            dialog = null
            closeEvent.dispatch()
        }
        dialog = d
        d.show()
    }

    /** Only a loaded rewarded video can be watched; without one the trial is not extended. */
    private fun watchVideo() {
        // Asks the ad owners to load before checking whether a rewarded ad is there.
        RewardedVideoWithFallbackViewModel.requestAdOwnersToLoad()
        if (YoModel.ad.rewardedVideoOwner.rewardedAd == null) {
            onRewardedVideoResult?.invoke(RewardedVideoResult(RewardedVideoResult.SKIPPED))
        }
    }

    private fun button(text: String, onClick: () -> Unit) = Button(activity).apply {
        this.text = text
        setOnClickListener { onClick() }
    }
}
