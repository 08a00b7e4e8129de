/*
 * Drives the alarm path through the app in one test. MainActivity starts under the server rule, a
 * landscape event opens AlarmListActivity, and the list's button and time picker create an alarm
 * five minutes ahead. The shadow AlarmManager then fires what was scheduled. The helper ring
 * checks the single scheduled trigger, fires it, hands the started intent to MainActivity and
 * waits for the prompt. The helper tap presses the prompt's buttons through the GL surface.
 * Dismiss has to clear the schedule before the checkbox re-enables the alarm, and the snooze
 * target is computed before the tap.
 */
package yo.alarm

import org.junit.Rule
import yo.dev.StandInServerRule
import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import app.landscape.download.LandscapeEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import rs.lib.mp.pixi.DisplayObject
import server.standin.StandInServer
import yo.activity.MainActivity
import yo.alarm.lib.Alarm
import yo.alarm.lib.AlarmStateManager
import yo.dev.idleUntil
import yo.host.YoWindowApplication
import yo.host.ui.alarm.AlarmListActivity
import java.util.Calendar

/**
 * The landscape's alarm clock opens the alarm list, where an alarm is set; the alarm manager
 * rings it, which brings the main screen to the front with the alarm's prompt over the landscape.
 * Dismiss turns the one-time alarm off; switched on again, it rings again and snooze puts it 10 minutes on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class AlarmFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun anAlarmSetInTheListRingsOverTheLandscapeAndItsDismissAndSnoozeAnswerIt() {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val fragment = activity.mainFragment()!!
        // Waits for the app to be ready before reaching into the landscape controller, which the
        // next line dereferences with !!.
        assertTrue(idleUntil { fragment.isAppReady })
        val win = fragment.windowController
        win.controller!!.landscapeController!!.nest.landscape.onEvent.dispatch(LandscapeEvent("openAlarmClock"))
        // Peeking leaves the intent queued, so the next line can take it with nextStartedActivity
        // to build the list activity.
        assertTrue(idleUntil { shadowOf(activity).peekNextStartedActivity()?.component?.className == AlarmListActivity::class.java.name })
        val list = Robolectric.buildActivity(AlarmListActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        views(list.window.decorView).filterIsInstance<Button>().first { it.text == "Add alarm" }.performClick()
        // Five minutes ahead with seconds and milliseconds zeroed, so the picker's hour and minute
        // give exactly this instant; a current time of 10:57:42 gives 11:02:00.
        val at = Calendar.getInstance().apply { add(Calendar.MINUTE, 5); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE])
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles the looper so that what the positive button posted runs before the schedule is
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val prompt = win.gameView.alarmPromptController
        val surface = (win.glView as scene.gl.GlSceneView).getGlSurfaceView()
        // Exactly one alarm must be scheduled, at the expected instant. Firing it must start an
        // intent carrying _id, which is fed to MainActivity as a new intent, and then the prompt
        // must show with wake mode on.
        fun ring(expectedAt: Long) {
            val scheduled = alarms.scheduledAlarms.single()
            assertEquals(expectedAt, scheduled.triggerAtMs)
            alarms.fireAlarm(scheduled)
            assertTrue(idleUntil { shadowOf(app).peekNextStartedActivity()?.hasExtra("_id") == true })
            controller.newIntent(shadowOf(app).nextStartedActivity)
            assertTrue(idleUntil { prompt.isShowing() })
            assertTrue(activity.isWakeModeOn())
        }

        ring(at.timeInMillis)
        tap(surface, prompt.dismissButton)
        // Dismissing the one-time alarm leaves nothing scheduled, and the stored alarm reads back
        // disabled.
        assertTrue(idleUntil { alarms.scheduledAlarms.isEmpty() })
        assertFalse(prompt.isShowing())
        assertFalse(Alarm.getAlarms(app.contentResolver, null, null).single().enabled)

        // The list holds one alarm, so its single checkbox is the enabled switch, unchecked after
        // the dismiss.
        val enabled = views(list.window.decorView).filterIsInstance<CheckBox>().single()
        assertFalse(enabled.isChecked)
        enabled.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Re-enabling schedules the same time again, so the second ring is expected at the same
        // instant.
        ring(at.timeInMillis)
        // A ring's time is kept to the minute.
        val snoozedAt = (System.currentTimeMillis() / 60_000L + AlarmStateManager.SNOOZE_MINUTES) * 60_000L
        // For the target computed above, a now of 125 000 ms is minute 2, so with 10 snooze
        // minutes the target is (2 + 10) × 60 000 = 720 000 ms.
        tap(surface, prompt.snoozeButton)
        assertTrue(idleUntil { alarms.scheduledAlarms.singleOrNull()?.triggerAtMs == snoozedAt })
        // Snoozing finishes the main activity and turns wake mode off.
        assertTrue(activity.isFinishing)
        assertFalse(activity.isWakeModeOn())
    }

    /**
     * Flattens the view tree depth first, with each view before its descendants, so that buttons
     * and checkboxes can be found by type.
     */
    private fun views(v: View): List<View> =
        listOf(v) + (if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList())

    /** A tap at the middle of the prompt's button, through the GL surface. */
    private fun tap(surface: View, target: DisplayObject) {
        // The button's centre, converted from its own coordinates to global ones, is used as the
        // touch position on the surface.
        val p = target.localToGlobal(floatArrayOf(target.width / 2, target.height / 2), FloatArray(2))
        val t = SystemClock.uptimeMillis()
        // A down at t and an up 50 ms later form one tap, and the looper is idled after each so
        // that they are handled in order.
        for ((action, dt) in listOf(MotionEvent.ACTION_DOWN to 0L, MotionEvent.ACTION_UP to 50L)) {
            // The event has meta state 0 and is recycled after dispatch.
            val e = MotionEvent.obtain(t, t + dt, action, p[0], p[1], 0)
            surface.dispatchTouchEvent(e)
            e.recycle()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
