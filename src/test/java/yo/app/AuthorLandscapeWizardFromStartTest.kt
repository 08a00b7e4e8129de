/*
 * Copies a landscape folder from the test stubs into the app's files, opens it from start, and
 * drives the window's edit controller through two wizards. The first starts at SkyEdgePage,
 * presses the eraser button, checks the sky eraser's intent and answers it with a
 * landscape-updated result. The helper then picks a photo through NativePickPhotoPage, first
 * cancelled and then with a generated image, and checks the saved files, the mask and the time
 * shown. The helper runs after next() has moved the first wizard on, and it reuses the same
 * controller and started activity.
 */
package yo.app

import android.app.Activity
import android.content.Intent
import app.street.openFromStart
import app.street.startedActivity
import editor.SkyEraserIntents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import yo.dev.StandInServerRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.gl.ui.RsButton
import yo.dev.idleUntil
import yo.host.YoWindowApplication
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.window.edit.SkyEdgePage
import yo.lib.mp.window.edit.NativePickPhotoPage
import yo.lib.mp.window.edit.NativeSkyCutoutPage
import app.window.MaskDialog
import app.window.LandscapeWindow
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import yo.skyeraser.activity.SkyEraserActivity
import java.io.File

/** The window's platform host: the sky-edge page's "Erase the sky" opens the sky eraser through it, and the pick page picks the photo through it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class AuthorLandscapeWizardFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun eraseTheSkyOpensTheSkyEraserOnThePhotoAndItsSaveReloadsTheLandscape() {
        val dir = File(org.robolectric.RuntimeEnvironment.getApplication().filesDir, "landscapes/landscape_1")
        // The copy is named landscape_1, which must stay the only entry in the landscapes folder
        // after the cancelled pick below.
        File("stubs/server/data/landscape/101").copyRecursively(dir)
        val landscape = openFromStart(dir.path)
        val win = startedActivity!!.mainFragment()!!.windowController
        // Opening a folder-based landscape shows the author wizard as the window's mask dialog.
        assertTrue(win.maskDialog() is AuthorLandscapeWizard)
        val id = landscape.getInfo().id
        win.editLandscapeController.setLandscapeId(id)
        // The page offers the eraser on beta builds.
        geometry.DebugFlags.isBeta = true
        win.editLandscapeController.start(listOf(SkyEdgePage()))
        var erase: RsButton? = null
        // The button exists only once the page has built its children. It is searched for two
        // levels deep under hContainer by its label, and a non-null stage means it is shown.
        assertTrue(idleUntil(10000) {
            erase = win.editLandscapeController.hContainer.children.flatMap { (it as? rs.lib.mp.pixi.Container)?.children ?: emptyList() }
                .filterIsInstance<RsButton>().firstOrNull { it.label().getText() == "Erase the sky" }
            erase?.stage != null
        })
        // Fires the button's action directly rather than through a touch.
        erase!!.onAction.dispatch(erase!!)
        val activity = shadowOf(startedActivity!!)
        var started: Intent? = null
        // The eraser is started for a result, so it is peeked from the for-result queue.
        assertTrue(idleUntil(10000) { started = activity.peekNextStartedActivityForResult()?.intent; started != null })
        assertEquals(SkyEraserActivity::class.java.name, started!!.component!!.className)
        // The data must name the copied folder's photo.jpg, and the regex allows any number of
        // slashes after the scheme.
        assertTrue(started!!.data.toString().matches(Regex("file://+.*/landscapes/landscape_1/photo.jpg")))
        assertEquals(id, started!!.getStringExtra("landscapeId"))

        // A RESULT_OK with the updated flag must mark the landscape's info as pending reload.
        activity.receiveResult(started, Activity.RESULT_OK, Intent().putExtra(SkyEraserIntents.EXTRA_LANDSCAPE_UPDATED, true))
        assertTrue(idleUntil { LandscapeInfoCollection.get(id).reloadPending })
        // Moves the first wizard on before the helper starts another.
        win.editLandscapeController.next()
        pickedPhotoIsCutOutSavedAndOpened(win, dir.parentFile!!)
    }

    /** The wizard's native pages: the photo picked through the host, its sky cut out, the next day's zenith shown; a cancelled pick leaves no landscape. */
    private fun pickedPhotoIsCutOutSavedAndOpened(win: app.window2.AndroidWindow, landscapes: File) {
        val wizard = win.editLandscapeController
        val activity = shadowOf(startedActivity!!)
        // Each pick restarts the wizard with the pick and cutout pages, waits for the picker's
        // intent and takes it off the queue, so the next pick sees only its own intent.
        fun pick(): Intent {
            wizard.start(listOf(NativePickPhotoPage(MaskDialog.Source.Gallery), NativeSkyCutoutPage()))
            var pick: Intent? = null
            assertTrue(idleUntil(10000) { pick = activity.peekNextStartedActivityForResult()?.intent; pick != null })
            return activity.nextStartedActivityForResult.intent
        }

        // The picker cancelled: the wizard ends and no landscape is made.
        activity.receiveResult(pick(), Activity.RESULT_CANCELED, null)
        // Cancelling must also return the window to REGULAR mode.
        assertTrue(idleUntil { wizard.isCancelled && win.mode == LandscapeWindow.Mode.REGULAR })
        // Only the copied folder is listed, so no new landscape folder was made.
        assertEquals(listOf("landscape_1"), landscapes.list()!!.toList())

        // A photo, sky blue above and green below: scaled down, its sky cut out, saved and opened.
        val image = File(startedActivity!!.cacheDir, "picked.png")
        // The image is 2400 × 1200, and it / 2400 is the row: rows 0 to 599 are blue, and pixel 1
        // 440 000 is row 600, the first green one.
        val bitmap = Bitmap.createBitmap(2400, 1200, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(IntArray(2400 * 1200) { if (it / 2400 < 600) Color.rgb(110, 170, 235) else Color.rgb(40, 120, 30) }, 0, 2400, 0, 0, 2400, 1200)
        image.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val picked = Uri.parse("content://media/external/images/media/1")
        // The shadow resolver answers the picked URI with the PNG's stream.
        shadowOf(startedActivity!!.contentResolver).registerInputStream(picked, image.inputStream())
        // Saved at night, the landscape is shown at the sun's zenith of the next day.
        win.model.moment.setInstantLocalTimeMs(app.time.TimeUtils.startOfDay(0f))
        activity.receiveResult(pick(), Activity.RESULT_OK, Intent().setData(picked))
        // Waits up to 20 s for the save to return the window to REGULAR, then requires that the
        // wizard was not cancelled.
        assertTrue(idleUntil(20000) { win.mode == LandscapeWindow.Mode.REGULAR } && !wizard.isCancelled)
        val zone = win.model.location().getInfo().timeZone
        val shown = win.model.moment.moment.getTimeMs()
        // floorDiv by 86 400 000 gives the local day number, and the shown time must fall on the
        // day after the current one.
        assertEquals(Math.floorDiv(app.time.TimeUtils.utcToLocal(System.currentTimeMillis(), zone), 86400000L) + 1, Math.floorDiv(shown, 86400000L))
        // floorMod gives the milliseconds into the day, and dividing by 60 000 gives the minute,
        // which must be within 660 to 840, 11:00 to 14:00.
        assertTrue(Math.floorMod(shown, 86400000L) / 60000 in 11 * 60..14 * 60)
        val id = wizard.requireLandscapeId()
        // The folder path is the id with its file prefix removed.
        val saved = File(id.removePrefix("file://"))
        println("saved $id: ${saved.list()!!.sorted()} ${File(saved, "landscape.ywlj").readText()}")
        assertTrue(listOf("photo.jpg", "mask.png", ".nomedia").all { File(saved, it).exists() })
        val mask = android.graphics.BitmapFactory.decodeFile(File(saved, "mask.png").path)
        // A mask 1920 wide is the 2400-wide photo scaled by 0.8.
        assertEquals(1920, mask.width)
        // At 0.8 the 1200 rows become 960 and the blue part ends at row 480. So (100, 100) lies in
        // the sky, which must be transparent, and (960, 800) lies in the ground, which must be
        // opaque.
        assertEquals(0, Color.alpha(mask.getPixel(100, 100)))
        assertEquals(255, Color.alpha(mask.getPixel(960, 800)))
        // The manifest's default view records that the sky was masked automatically.
        assertTrue(LandscapeInfoCollection.get(id).manifest.defaultView.wasSkyAutoMasked)
        // The landscape opened in the nest must be a fenneren.FenneRen carrying the saved id.
        assertTrue(idleUntil(10000) { win.controller?.landscapeController?.nest?.landscape?.let { it is fenneren.FenneRen && it.getInfo().id == id } == true })
        // No wait-screen may be left on the stage once the landscape is open.
        assertTrue(win.stageController.screen.children.none { it.name == "wait-screen" })
    }
}
