package badges

import app.localization.Localizer
import display.CopyrightBar as GameView
import label.LabelFactory

/** Marks a beta or test build with "Beta"; a release build does not show it. */
class PlatformBadge(view: GameView) : Badge() {
    private val label = LabelFactory.create(view.getLandscapeView().requireStage().getUiManager().getFontManager().getMediumFont())

    init {
        label.setText(Localizer.get("Beta"))
        addChild(label)
    }

    override fun isBadgeVisible(): Boolean = geometry.DebugFlags.isBeta

    override fun layoutContent() {
        setSize(label.getWidth(), label.getHeight())
    }
}
