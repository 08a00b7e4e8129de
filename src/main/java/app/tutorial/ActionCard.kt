/*
 * Base for guides that show one native card: the card is built lazily, its seen and action
 * callbacks go to subclass hooks, doLaunch shows it and onBeforeFinish disposes it.
 */
package app.tutorial

import app.localization.Localizer

abstract class ActionCard(host: GuideController) : TimedLaunchGuide(host) {
    val card by lazy {
        var c = host.window.nativeUi.newCard()
        c.setOnSeen { this.onSeen() }
        c.setOnPrimaryAction { this.onPrimaryAction() }
        c.setOnSecondaryAction {
            this.onSecondaryAction()
        }
        c
    }

    /**
     * Runs before subclass init blocks, so their own setButtonText replaces this default.
     */
    init {
        card.setSubtitle(Localizer.translate("New"))
        card.setButtonText(Localizer.translate("Try"))
    }

    override fun doLaunch() {
        card.show()
    }

    override fun onBeforeFinish() {
        super.onBeforeFinish()
        card.dispose()
    }

    protected abstract fun onSeen()

    abstract fun onPrimaryAction()

    protected abstract fun onSecondaryAction()

}
