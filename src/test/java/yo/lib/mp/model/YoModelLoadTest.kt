/*
 * Runs YoModel's load task with options loading turned off, pumping the main looper between short
 * sleeps. It checks that the load succeeded and left location ids in LocationInfoCache.
 */
package yo.lib.mp.model

import android.os.Looper
import geometry.Platform
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class YoModelLoadTest {
    @Test
    fun theModelLoadsItsLocationsLandscapesLocaleAndConfig() {
        Platform.init()
        // The options loader is shared with the options tests, which load it themselves.
        val task = YoModel.LoadTask().apply { isOptions = false }
        task.start()
        // 3000 rounds with a 10 ms sleep each give roughly 30 seconds. The loop leaves early once
        // the task has finished.
        for (i in 0 until 3000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (task.isFinished) break
            Thread.sleep(10)
        }
        // The task's error text is used as the assertion message, so a failed load shows its
        // cause.
        assertTrue(task.error?.toString() ?: "", task.isSuccess)
        assertTrue(app.location.LocationInfoCache.getIds().isNotEmpty())
    }
}
