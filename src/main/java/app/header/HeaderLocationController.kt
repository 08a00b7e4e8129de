/*
 * Sets up and drives the header's more button, whose skin is the header's moreButton. setupSkin
 * sizes the button, sets its icon, and adds a click listener and a one-shot added-to-stage
 * listener. On the first stage add, the button may be highlighted for free users during an unseen
 * sale; a click clears the highlight and calls the navigator's onMoreButtonClick. activate sets
 * the active flag, which blocks later highlighting and navigator calls, and clears any highlight.
 */
package app.header

import geometry.DebugFlags
import config.AppFlags
import geometry.DebugFlags as GeometryDebugFlags
import geometry.Platform
import rs.core.event.EventListener
import rs.core.event.EventSignal2 as Listener
import rs.core.formatStackTrace
import rs.core.severe
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.pixi.Sprite
import yo.core.options.UiSchemeController as Options
import yo.lib.mp.model.YoModel

class HeaderLocationController(private val header: Header) {

    private val onAddedListener = object : Listener {
        override fun onEvent() {
            // Removes itself first, so the sale check runs on the first stage add only.
            skin.getOnAddedToStage().remove(this)
            Platform.getThreadController().post {
                val model = YoModel
                // The sale feature counts as seen when in sale mode with no discount feature id,
                // and counts as not seen outside sale mode.
                val saleFeatureSeen = if (model.licenseManager.isSaleMode) {
                    val discountSaleFeatureId = model.licenseManager.discountSaleFeatureId
                    if (discountSaleFeatureId != null) Options.isFeatureSeen(discountSaleFeatureId) else true
                } else {
                    false
                }
                // Highlights the button for free users during a sale
                if (model.licenseManager.isFree && Options.isSaleHintEnabled() && Options.isSaleHintAllowed()
                    && model.licenseManager.isSaleMode && !saleFeatureSeen) {
                    header.getThreadController().post {
                        if (!active) {
                            (skin.getSkin() as AlphaSkin).highlight()
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears any highlight at once; the navigator call is posted and skipped if activate has run.
     */
    private val skinListener = object : EventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            val alphaSkin = skin.getSkin() as AlphaSkin
            if (alphaSkin.isHighlighted) {
                alphaSkin.unhighlight()
            }
            Platform.getThreadController().post {
                if (!active) {
                    header.getParentInfo().getNavigator().onMoreButtonClick(if (AppFlags.isCentered()) 1 else 2)
                }
            }
        }
    }

    private var active = false

    private val skin: RsButton
        get() = this.header.moreButton

    /**
     * active is set even when the skin is not on a stage; in that case the highlight removal is
     * skipped.
     */
    fun activate() {
        active = true
        if (this.skin.getStage() == null) {
            return
        }
        val alphaSkin = skin.getSkin() as AlphaSkin
        if (alphaSkin.isHighlighted) {
            try {
                alphaSkin.unhighlight()
            } catch (t: Exception) {
                // When GeometryDebugFlags.enabled is set, an unhighlight failure is rethrown as
                // IllegalStateException with the stack trace; otherwise it is logged through
                // severe.
                val message = """
                        Unexpected crash, cause...
                        ${formatStackTrace(t)}
                        """.trimIndent()
                if (GeometryDebugFlags.enabled) {
                    throw IllegalStateException(message)
                } else {
                    severe(message)
                }
            }
        }
    }

    /**
     * Needs the parent container on a stage to get the scale. Min and max width are both
     * buttonSize*scale, and mode 2 hides the button.
     */
    fun setupSkin() {
        val scale = this.header.getParentInfo().getContainer().requireStage().getTheme().getScale()
        val atlas = DebugFlags.getRoot().getAtlas()
        if (this.header.getParentInfo().getMode() == 2) {
            skin.isVisible = false
        }
        this.skin.setMinWidth(header.buttonSize * scale)
        this.skin.setMaxWidth(header.buttonSize * scale)
        this.skin.setWidth(header.buttonWidth)
        this.skin.setIcon(Sprite(atlas.getTexture("ic_more_vert_white_24dp")))
        this.skin.iconColorKey = "alpha"
        this.skin.onClick.add(this.skinListener)
        this.skin.getOnAddedToStage().add(this.onAddedListener)
    }
}
