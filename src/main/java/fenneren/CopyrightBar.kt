package fenneren

import rs.lib.mp.pixi.RenderTarget
import rs.lib.mp.pixi.TextureLoadTask
import yo.lib.mp.model.landscape.LandscapeInfo

/** The maps of a photo landscape (depth, parallax, water) that load into render targets. */
object CopyrightBar {
    /** Makes the load task of the landscape's file into the target, its pixels kept. */
    class Builder(private val target: RenderTarget, private val landscapeInfo: LandscapeInfo, private val fileName: String) :
        TextureLoadTask.Builder {
        private var channelCount = 4

        fun setChannelCount(value: Int) {
            channelCount = value
        }

        override fun createTask(): TextureLoadTask =
            PhotoTextureLoadTask(target, landscapeInfo, fileName, channelCount, true, null)
    }
}
