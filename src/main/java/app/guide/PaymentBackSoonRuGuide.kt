/*
 * Shows a daily notice counting down the days of temporary free access. shouldShow gates the
 * notice on a feature flag, a once-per-period throttle, the billing state and two remote config
 * flags. Each doLaunch updates a counter and timestamp in shared settings: the first run sets 7,
 * and later runs decrement it and revoke the free unlock once it reaches zero. The dialog's title,
 * message and positive label depend on whether that countdown is exhausted, the negative button
 * opens the subscription screen, and any dismissal completes the guide.
 */
package app.guide

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import androidx.appcompat.app.AlertDialog
import app.reporting.Crashlytics
import app.tutorial.TimedLaunchGuide
import components.AppComponents
import app.localization.Localizer
import geometry.DebugFlags
import geometry.Platform
import app.time.TimeUtils
import subscriptions.SubscriptionNavigator
import yo.core.options.UiSchemeController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.mp.R

/**
 * Tells people whose temporary free access is ending that the subscription can be paid again.
 */
class PaymentBackSoonRuGuide(host: AndroidGuideController) : TimedLaunchGuide(host) {
    companion object {
        /**
         * The release period is 24 × 3600 × 1000 = 86,400,000 ms; debug builds use 10 seconds so
         * repeats come quickly.
         */
        private val TRIAL_PERIOD_MS = if (DebugFlags.isDebug) 10_000L else 24L * 3600 * 1000L

        fun shouldShow(): Boolean {
            if (!AppComponents.isPaymentBackSoonRuEnabled()) return false

            val now = TimeUtils.currentTimeMillis()
            val lastTimestamp = UiSchemeController.paymentBackSoonRuGuide().getTimestamp()
            // A notice at 10:00 blocks one at 09:00 the next day, 23 hours later, but not one at
            // 10:01.
            if (!TimeUtils.isUnset(lastTimestamp) && now - lastTimestamp < TRIAL_PERIOD_MS) return false

            val model = YoModel
            val billingModel = model.requireBillingController().model

            // Requires the user to still be unlocked, not on the unlimited subscription,
            // payment_is_back_ru true and can_unlock_for_ru false.
            return billingModel.isUnlockedForPeople &&
                    !billingModel.isUnlimitedSubscribed &&
                    model.remoteConfig.getBoolean("payment_is_back_ru")
                                &&
                    !model.remoteConfig.getBoolean("can_unlock_for_ru")
        }
    }

    private var shownTimestamp = 0L

    /**
     * doLaunch stores the timestamp before showDialog, so on the launch that brings the counter to
     * zero the exhausted texts are shown.
     */
    private fun isTrialExhausted(): Boolean {
        return UiSchemeController.paymentBackSoonRuGuide().getCounter() <= 0 &&
                !TimeUtils.isUnset(UiSchemeController.paymentBackSoonRuGuide().getTimestamp())
    }

    private fun showDialog() {
        val controller = host as AndroidGuideController
        val title = if (isTrialExhausted()) {
            "ВРЕМЕННЫЙ доступ ко всем функциям завершен"
        } else {
            "Бесплатный период заканчивается"
        }
        val builder = AlertDialog.Builder(controller.mainFragment().requireContext())
        // Reads the counter after doLaunch has updated it.
        val days = UiSchemeController.paymentBackSoonRuGuide().getCounter()
        val message = if (isTrialExhausted()) {
            "\nВозможность оплаты в Google Play вернулась. \nПожалуйста, поддержите проект и оплатите подписку.\n"
        } else {
            val text = SpannableStringBuilder().apply {
                append("\nРанее мы временно разрешили пользоваться YoWindow бесплатно. Тогда оплата в Google Play была невозможна. Теперь подписку можно оформить. ВРЕМЕННЫЙ бесплатный период заканчивается. Пожалуйста, поддержите проект.\n\n")
                // start is taken before the append, so the bold span covers only the days line.
                val start = length
                append("Осталось дней: $days")
                setSpan(StyleSpan(Typeface.BOLD), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            text
        }

        builder.setMessage(message)
        builder.setTitle(title)
        builder.setIcon(R.drawable.ic_yowindow_circle_icon)
        builder.setCancelable(true)
        builder.setNegativeButton(Localizer.translate("Снимите ограничения")) { _, _ ->
            openSettingsFromDialog(controller)
        }
        builder.setPositiveButton(if (isTrialExhausted()) "Продолжить" else "OK") { _, _ ->
            doNothing()
        }
        // Either button or a cancel dismisses an AlertDialog, so every way of closing it completes
        // the guide.
        builder.setOnDismissListener { onDismissed() }
        val dialog = builder.create()
        shownTimestamp = Platform.timeMillis()
        dialog.show()
    }

    private fun openSettingsFromDialog(controller: AndroidGuideController) {
        val activity = controller.mainFragment().requireActivity()
        SubscriptionNavigator.open(activity, 0, 23)
    }

    private fun doNothing() {
        // Nothing to do on the positive button.
    }

    private fun onDismissed() {
        complete()
    }

    override fun doLaunch() {
        val now = TimeUtils.currentTimeMillis()
        // Trace: the first launch sets 7; each later launch decrements it, so the eighth launch
        // reaches 0 and revokes the unlock, after which shouldShow returns false.
        if (TimeUtils.isUnset(UiSchemeController.paymentBackSoonRuGuide().getTimestamp())) {
            UiSchemeController.paymentBackSoonRuGuide().setCounter(7)
        } else {
            UiSchemeController.paymentBackSoonRuGuide().setCounter(UiSchemeController.paymentBackSoonRuGuide().getCounter() - 1)
            if (UiSchemeController.paymentBackSoonRuGuide().getCounter() <= 0) {
                // the time is exhausted
                YoModel.requireBillingController().model.isUnlockedForPeople = false
            }
            // The counter drops below zero only if doLaunch runs again after it hit zero; that
            // case is logged.
            if (UiSchemeController.paymentBackSoonRuGuide().getCounter() < 0) {
                Crashlytics.logException(IllegalStateException("paymentIsBackSoonRuGuide.countdown < 0"))
            }
        }
        // The timestamp is written after the counter logic, so the unset check above sees the
        // previous launch's value.
        UiSchemeController.paymentBackSoonRuGuide().setTimestamp(now)
        showDialog()
    }
}
