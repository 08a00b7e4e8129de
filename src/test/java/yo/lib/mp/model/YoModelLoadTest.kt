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
    fun theModelLoadsItsLocationsLandscapesOptionsAndConfig() {
        Platform.init()
        val task = YoModel.LoadTask()
        task.start()
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (task.isFinished) break
            Thread.sleep(10)
        }
        assertTrue(task.error?.toString() ?: "", task.isSuccess)
        assertTrue(YoModel.options.isLoaded)
        assertTrue(app.location.LocationInfoCache.getIds().isNotEmpty())
    }
}
