package yo.dev

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.robolectric.Shadows.shadowOf

/** A two-finger drag from fromX to toX across the view, the main looper idled after each event. */
fun twoFingerDrag(view: View, fromX: Float, toX: Float, y: Float) {
    val t = SystemClock.uptimeMillis()
    fun send(action: Int, pointers: Int, x: Float, dt: Long) {
        val props = Array(pointers) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(pointers) { i -> MotionEvent.PointerCoords().apply { this.x = x; this.y = y + i * 100f } }
        val e = MotionEvent.obtain(t, t + dt, action, pointers, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        view.dispatchTouchEvent(e)
        e.recycle()
        shadowOf(Looper.getMainLooper()).idle()
    }
    send(MotionEvent.ACTION_DOWN, 1, fromX, 0)
    send(MotionEvent.ACTION_POINTER_DOWN or (1 shl 8), 2, fromX, 8)
    for (i in 1..5) send(MotionEvent.ACTION_MOVE, 2, fromX + (toX - fromX) * i / 5, 8 + i * 16L)
    send(MotionEvent.ACTION_POINTER_UP or (1 shl 8), 2, toX, 100)
    send(MotionEvent.ACTION_UP, 1, toX, 108)
}

/** A tap at the middle of a HUD control, through the view that holds the GL stage. */
fun tap(surface: View, target: rs.lib.mp.pixi.DisplayObject) {
    // Its size is scaled; its own (local) space is not.
    val p = target.localToGlobal(floatArrayOf(target.width / 2 / Math.abs(target.scaleX), target.height / 2 / Math.abs(target.scaleY)), FloatArray(2))
    val t = SystemClock.uptimeMillis()
    for ((action, dt) in listOf(MotionEvent.ACTION_DOWN to 0L, MotionEvent.ACTION_UP to 50L)) {
        val e = MotionEvent.obtain(t, t + dt, action, p[0], p[1], 0)
        surface.dispatchTouchEvent(e)
        e.recycle()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
