/*
 * Runs the create-from-photo path end to end: landscape button, organizer, create dialog, the
 * camera (cancelled), then the gallery picker. A generated photo goes to the sky-erasing editor,
 * whose saved landscape returns to the catalogue and opens in the main window. `createFromPhoto`
 * does one full pass and returns the saved directory. The test makes two passes on the same
 * activity, fragment and window, and checks that the second gets its own directory and the next
 * default name. `create` opens the dialog and returns the intent it starts, and `touch` sends a
 * series of events at one point.
 */
package editor

import org.junit.Rule
import yo.dev.StandInServerRule
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import app.hud.LandscapeButton
import app.hud.PhoneScreenController
import organizer.LandscapeCategoriesViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import server.standin.StandInServer
import yo.activity.MainActivity
import yo.app.R
import yo.dev.idleUntil
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.skyeraser.activity.SkyEraserActivity
import java.io.File

/** The catalogue's create action makes a landscape of the user's from a photo. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class PhotoLandscapeCreateFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun aPickedPhotoIsErasedSavedListedAndOpened() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val main = activity.mainFragment()!!
        val win = main.windowController
        val lm = YoModel.locationManager
        // Waits for the selected location's info, then idles half a second before the first tap.
        idleUntil { app.location.LocationInfoCache.find(lm.resolveId(lm.selectedId)) != null }
        val laidOut = System.currentTimeMillis() + 500
        idleUntil { System.currentTimeMillis() > laidOut }
        val first = createFromPhoto(activity, main, win)
        val second = createFromPhoto(activity, main, win)
        // The second landscape lands in another directory, and its manifest carries the name "My
        // landscape 2".
        assertTrue(first != second && File(second, "landscape.ywlj").readText().contains("\"My landscape 2\""))
    }

    /** From the landscape button: the catalogue's create action, the gallery, the editor; the saved landscape opens. */
    private fun createFromPhoto(activity: MainActivity, main: app.landscape.MainFragment, win: app.window2.AndroidWindow): File {
        val hud = win.glView.hud as PhoneScreenController
        val button = hud.children.filterIsInstance<LandscapeButton>().single()
        // The button's centre is mapped from its local coordinates to global ones, where the GL
        // view takes the touch.
        val p = button.localToGlobal(floatArrayOf(button.width / 2, button.height / 2), FloatArray(2))
        touch((win.glView as scene.gl.GlSceneView).getGlSurfaceView(), p[0], p[1], MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        idleUntil { main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)?.isVisible == true }
        val organizer = main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)!!
        // With the organizer as owner, the provider gives the view model stored for that fragment.
        val model = androidx.lifecycle.ViewModelProvider(organizer, yo.host.ui.landscape.ViewModelFactory.instance)
            .get(LandscapeCategoriesViewModel::class.java)

        // The camera path hands the camera's intent to the host.
        val camera = create(organizer, DialogInterface.BUTTON_POSITIVE)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera is answered as cancelled, so no photo comes from it.
        shadowOf(activity).receiveResult(camera, android.app.Activity.RESULT_CANCELED, null)
        // BUTTON_NEUTRAL is the gallery source, and it starts GET_CONTENT.
        val pick = create(organizer, DialogInterface.BUTTON_NEUTRAL)
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // A wide photo, sky blue above and green below, answers the picker.
        val image = File(activity.cacheDir, "picked.png")
        val w = 2400
        val h = 1200
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // `it / w` is the pixel's row: rows 0..599 are sky and rows 600..1199 are ground.
        bitmap.setPixels(IntArray(w * h) { if (it / w < h / 2) Color.rgb(110, 170, 235) else Color.rgb(40, 120, 30) }, 0, w, 0, 0, w, h)
        image.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val picked = Uri.parse("content://media/external/images/media/1")
        // The uri is only a key; the shadow resolver serves the PNG's stream for it.
        shadowOf(activity.contentResolver).registerInputStream(picked, image.inputStream())
        // The organizer answers the picker by asking for the editor (through the fragment's result registry).
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, Intent().setData(picked))
        // Idles so the result is delivered and the editor's start is queued.
        shadowOf(Looper.getMainLooper()).idle()
        // The editor intent is kept so the editor's result can be handed back against it later.
        val editorIntent = shadowOf(activity).nextStartedActivityForResult.intent
        val editor = Robolectric.buildActivity(SkyEraserActivity::class.java, editorIntent).setup().get()
        idleUntil { editor.photoData?.bitmap != null }
        val data = editor.photoData!!
        // Scaled down to 1920 on its longer side; the sky is masked out by its colour.
        assertEquals(1920, data.photo!!.width)
        val mask = data.bitmap!!
        // (100, 100) is in the sky and masked out (alpha 0); (960, 800) is ground and kept (alpha
        // 255).
        assertEquals(0, Color.alpha(mask.getPixel(100, 100)))
        assertEquals(255, Color.alpha(mask.getPixel(960, 800)))
        // An eraser stroke in the middle of the ground clears the mask there.
        val photoView = editor.findViewById<View>(R.id.photo)
        // DOWN, MOVE and UP all fall at the centre column, five sixths down the view, on the
        // ground.
        touch(photoView, photoView.width / 2f, photoView.height * 5 / 6f, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)
        // `mask` is the editor's own bitmap object, so the stroke shows without reading it again.
        assertEquals(0, Color.alpha(mask.getPixel(960, 800)))
        editor.findViewById<View>(R.id.save_button).performClick()
        idleUntil { editor.isFinishing }
        val result = shadowOf(editor).resultIntent
        val id = result.getStringExtra(SkyEraserIntents.EXTRA_NEW_LANDSCAPE)!!
        val dir = File(id.removePrefix("file://"))
        println("saved $id: ${dir.list()!!.sorted()} ${File(dir, "landscape.ywlj").readText()}")
        assertTrue(File(dir, "photo.jpg").exists() && File(dir, "mask.png").exists())
        // Handed back, the landscape joins the catalogue's own category and opens in the main window.
        shadowOf(activity).receiveResult(editorIntent, android.app.Activity.RESULT_OK, result)
        // `single` throws unless the "author" category exists and holds the new id exactly once.
        val entry = model.categories.value!!.single { it.id == "author" }.items.single { it.landscapeId == id }
        println("catalogue: ${entry.toJson()}")
        // Waits until the main window's landscape is a FenneRen with a stage.
        idleUntil { win.controller?.landscapeController?.nest?.landscape?.let { it is fenneren.FenneRen && it.stage != null } == true }
        assertTrue(win.controller!!.landscapeController!!.nest.landscape is fenneren.FenneRen)
        return dir
    }

    /** The create action, then a source in its dialog: the intent that the organizer starts. */
    private fun create(organizer: androidx.fragment.app.Fragment, which: Int): Intent {
        // Each click is followed by idling the looper, so the dialog appears and then the chosen
        // source's activity is started.
        organizer.requireView().findViewById<View>(R.id.create_landscape_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(organizer.requireActivity()).nextStartedActivityForResult.intent
    }

    private fun touch(view: View, x: Float, y: Float, vararg actions: Int) {
        val t = SystemClock.uptimeMillis()
        for (action in actions) {
            // Every event shares downTime `t`, eventTime `t + 50` and meta state 0. Each is
            // recycled after dispatch, and the looper is idled so its handlers run before the next
            // event.
            val e = MotionEvent.obtain(t, t + 50, action, x, y, 0)
            view.dispatchTouchEvent(e)
            e.recycle()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
