/*
 * Action card promoting a separate edition, with a fixed title and text and an image URL built
 * from the configured root domain. The primary button reads Open when remote config supplies a
 * URL, and pressing it opens that URL without closing the card; otherwise it reads OK and does
 * nothing. The secondary action completes a started card. The card is marked seen and tracked only
 * when its checkbox is checked.
 */
package app.tutorial

import app.config.AppConfig
import app.i18n.Translator
import app.platform.DeviceInfo
import app.reporting.Analytics
import yo.core.options.AppPreferences
import yo.lib.mp.model.YoModel

class SberPublishGuide(host: GuideController) : ActionCard(host) {

    init {
        val text = "Сбер версия"
        card.setTitle(text)
        card.setText("Качайте MeteoApp для Сбер Бокс и Сбер Портал! Бесплатно и без рекламы.")
        card.setPrimaryButton("OK")
        card.setImage("sber_gradient")
        card.setImageUrl("https://" + AppConfig.getRootDomain() + "/img/forever/sber_publish", "ru")
        // Replaces the OK label set above.
        card.setPrimaryButton(Translator.translate(if (getSberPublishUrl() != null) "Open" else "OK"))
    }

    override fun onPrimaryAction() {
        getSberPublishUrl()?.let { DeviceInfo.openUrl(it) }
    }

    override fun onSecondaryAction() {
        if (!started) return
        complete()
    }

    override fun onSeen() {
        if (card.isChecked) {
            AppPreferences.setButtonSeen("sberPublish")
            Analytics.trackEvent("sber_publish_seen", null)
        }
    }

    fun getSberPublishUrl(): String? {
        return YoModel.remoteConfig.getString("sber_publish_url")
    }
}
