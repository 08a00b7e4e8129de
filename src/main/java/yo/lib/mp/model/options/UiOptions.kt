package yo.lib.mp.model.options

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.core.options.OptionGroup

/** What the user has shown or hidden on the main screen, kept under "ui". */
object UiOptions : OptionGroup("ui") {
    val hud: Hud
        get() = Hud

    var areLandscapeActionsVisible = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    init {
        addChild(Hud)
    }

    override fun doReadJson(json: JsonObject?) {
        areLandscapeActionsVisible = JsonHelper.getBoolean(json, "landscapeActionsVisible")
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putBoolean(parent, "landscapeActionsVisible", areLandscapeActionsVisible)
    }

    /** The HUD, under "ui/hud", with its inspector and location search below it. */
    object Hud : VisibilityOption("hud", true) {
        @JvmField
        val inspector = VisibilityOption("inspector", true)

        @JvmField
        val locationSearchController = LocationSearchOptions()

        init {
            addChild(inspector)
            addChild(locationSearchController)
        }
    }
}
