/*
 * Opens the rationale activity with a permission group in its intent and checks which explanation
 * lines it shows. For location, text1 has text and text2 is visible; for another group, both lines
 * are gone.
 */
package yo.activity.permission

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class LocationPermissionRationaleActivityTest {
    /**
     * Puts the group under the platform's PERMISSION_GROUP_NAME extra and waits for the activity
     * to report that it is ready.
     */
    private fun open(group: String): LocationPermissionRationaleActivity {
        val intent = Intent().putExtra("android.intent.extra.PERMISSION_GROUP_NAME", group)
        val activity = Robolectric.buildActivity(LocationPermissionRationaleActivity::class.java, intent).setup().get()
        // Up to 3000 rounds of idling the main looper and sleeping 10 ms; once the activity is
        // ready, the remaining rounds do nothing.
        repeat(3000) { if (!activity.isReady()) { ShadowLooper.idleMainLooper(); Thread.sleep(10) } }
        assertTrue(activity.isReady())
        return activity
    }

    @Test
    fun locationGroupIsExplainedAndAnyOtherGroupHidesBothLines() {
        val location = open(Manifest.permission_group.LOCATION)
        assertTrue(location.findViewById<TextView>(R.id.text1).text.isNotEmpty())
        assertEquals(View.VISIBLE, location.findViewById<View>(R.id.text2).visibility)

        // Camera serves as a group other than location.
        val other = open(Manifest.permission_group.CAMERA)
        assertEquals(View.GONE, other.findViewById<View>(R.id.text1).visibility)
        assertEquals(View.GONE, other.findViewById<View>(R.id.text2).visibility)
    }
}
