package landscapeaction

import yo.lib.mp.model.landscape.LandscapeInfo

/** Makes the editor launcher of a landscape. */
class SkyEraserLaunchers {
    companion object {
        fun create(info: LandscapeInfo): SkyEraserLauncher = SkyEraserLauncher(info)
    }
}
