package yo.host

import android.os.Looper
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel

/** The start as the program joins it: the Application starts the host, MainActivity opens the window. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class AppStartTest {
    @Test
    fun theStartLoadsTheHostAndOpensTheHomeLandscapeThatADragPans() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.application is YoWindowApplication)
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        assertTrue(oc.AppHost.isLoadTaskFinished)
        assertEquals("#home", YoModel.locationManager.selectedId)

        val win = activity.mainFragment()!!.windowController
        val landscape = win.controller!!.landscapeController!!.nest.landscape
        assertEquals(YoModel.landscapeManager.defaultLandscapeId, landscape.info!!.id)

        val surface = (win.glView as scene.gl.GlSceneView).getGlSurfaceView()
        val before = landscape.view.transform.pan.data[0]
        twoFingerDrag(surface, surface.width * 0.6f, surface.width * 0.3f, surface.height / 2f)
        // The content follows the fingers: it moves, by no more than they did.
        val moved = kotlin.math.abs(landscape.view.transform.pan.data[0] - before)
        assertTrue("moved $moved", moved > 0f && moved <= surface.width * 0.3f)
    }

    private fun twoFingerDrag(view: android.view.View, fromX: Float, toX: Float, y: Float) {
        val t = android.os.SystemClock.uptimeMillis()
        fun send(action: Int, pointers: Int, x: Float, dt: Long) {
            val props = Array(pointers) { i -> android.view.MotionEvent.PointerProperties().apply { id = i; toolType = android.view.MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(pointers) { i -> android.view.MotionEvent.PointerCoords().apply { this.x = x; this.y = y + i * 100f } }
            val e = android.view.MotionEvent.obtain(t, t + dt, action, pointers, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
            view.dispatchTouchEvent(e)
            e.recycle()
            shadowOf(Looper.getMainLooper()).idle()
        }
        send(android.view.MotionEvent.ACTION_DOWN, 1, fromX, 0)
        send(android.view.MotionEvent.ACTION_POINTER_DOWN or (1 shl 8), 2, fromX, 8)
        for (i in 1..5) send(android.view.MotionEvent.ACTION_MOVE, 2, fromX + (toX - fromX) * i / 5, 8 + i * 16L)
        send(android.view.MotionEvent.ACTION_POINTER_UP or (1 shl 8), 2, toX, 100)
        send(android.view.MotionEvent.ACTION_UP, 1, toX, 108)
    }
}
