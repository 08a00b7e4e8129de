/*
 * Checks that PhotoLoadTask, run for a photo landscape stored on the device, loads the photo as a
 * texture and sets the water's rect from the water mask. The test writes a black 40x30 photo and a
 * 41x31 mask, a manifest with one view and a water level, and a FenneRen given a context and that
 * info. It then polls the main looper until the task ends.
 */
package fenneren

import android.os.Looper
import app.json.upload.JsonHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.gl.landscape.context.AppContext
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PhotoLoadTaskTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun aPhotoLandscapeOnTheDeviceLoadsItsPhotoAndFindsItsWater() {
        val dir = folder.newFolder("photo")
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", dir.resolve("photo.jpg"))
        // The water lies in columns 10..29 and rows 15..29 of the water mask.
        val water = BufferedImage(41, 31, BufferedImage.TYPE_INT_RGB)
        // White marks water on a black mask; the expected rect is 10/40, 15/30, 20/40 and 15/30 of
        // the photo's size.
        for (y in 15..30) for (x in 10..30) water.setRGB(x, y, 0xffffff)
        ImageIO.write(water, "png", dir.resolve("water_mask.png"))

        val info = LandscapeInfo(dir.path)
        info.localPath = dir.path
        info.manifest = LandscapeManifest().apply {
            readJson(JsonHelper.parseJsonObject("""{"name":"Lake","views":[{"water":{"level":0.5}}]}"""))
        }
        val landscape = FenneRen(dir.path)
        landscape.context = AppContext(Renderer())
        landscape.setInfo(info)

        val task = PhotoLoadTask(LandscapeView(landscape, info.defaultView))
        task.start()
        val end = System.currentTimeMillis() + 10_000
        // Idling the main looper with 5 ms sleeps lets the task finish; after 10 s the loop gives
        // up and the `isSuccess` check fails.
        while (!task.isFinished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(task.isSuccess)
        assertEquals(40, task.photoTexture!!.width)
        assertEquals(30, task.photoTexture!!.height)
        val rect = info.defaultView.water!!.maskRect!!
        assertEquals(0.25f, rect.x, 0.001f)
        assertEquals(0.5f, rect.y, 0.001f)
        assertEquals(0.5f, rect.width, 0.001f)
        assertEquals(0.5f, rect.height, 0.001f)
    }
}
