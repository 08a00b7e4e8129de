/*
 * Opens the app from the start through openFromStart, using the absolute path of a landscape
 * folder as the landscape id. It then checks that the landscape takes its url from that folder and
 * shows exactly one sprite, with a width above zero, in its photo layer.
 */
package app.street

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import yo.dev.StandInServerRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Sprite
import yo.host.YoWindowApplication
import java.io.File

/** A photo landscape on the device (its folder's path is its id) opens in the window from the start. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class PhotoLandscapeFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun aPhotoLandscapeOpensWithItsPhoto() {
        val dir = File("stubs/server/data/landscape/101").absolutePath
        val photo = openFromStart(dir) as fenneren.FenneRen
        assertEquals("file://$dir", photo.url)
        val sprite = photo.myPhotoLayer.view!!.children.filterIsInstance<Sprite>().single()
        assertTrue(sprite.width > 0)
    }
}
