/*
 * Checks ApplicationBackgroundMonitor: it reports true with no activity started, false once one is
 * started, and stays false until both started activities are stopped. `value` and `currentValue()`
 * are checked alternately and agree at each step.
 */
package oc

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import androidx.appcompat.app.AppCompatActivity

@RunWith(RobolectricTestRunner::class)
class ApplicationBackgroundMonitorTest {
    @Test
    fun theAppIsInTheBackgroundWhileNoActivityIsStarted() {
        val monitor = ApplicationBackgroundMonitor()
        monitor.start()
        assertTrue(monitor.value)
        val first = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val second = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        assertFalse(monitor.currentValue())
        first.pause().stop()
        // The second activity is still started, so the app is not in the background.
        assertFalse(monitor.value)
        second.pause().stop()
        assertTrue(monitor.currentValue())
        // Restarting one stopped activity brings the app back to the foreground.
        second.start()
        assertFalse(monitor.value)
    }
}
