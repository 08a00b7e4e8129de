/*
 * Checks two permission request front ends against a fragment hosted in a Robolectric activity.
 * PermissionHelper must route a result only to the callback registered for its request code, and
 * PermissionUiController must call its callback once and then stop handling the code. Each test
 * builds its own fragment, issues a request, feeds a result in by hand and checks what the
 * callback and the pending-request bookkeeping report afterwards.
 */
package permission

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import permissionui.PermissionUiController

@RunWith(RobolectricTestRunner::class)
class PermissionHelperTest {
    /**
     * Builds and sets up a FragmentActivity, then adds a headless fragment with commitNow so that
     * it is attached before any request uses its activity.
     */
    private fun fragment(): Fragment {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = Fragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "f").commitNow()
        return fragment
    }

    @Test
    fun resultReachesTheCallbackOfItsRequestCode() {
        val fragment = fragment()
        val helper = PermissionHelper(fragment)
        val got = ArrayList<IntArray>()
        helper.register(123, PermissionCallback { got.add(it) })
        // The callback for 124 throws, so a result wrongly routed to it fails the test.
        helper.register(124, PermissionCallback { throw AssertionError("wrong code") })
        val storage = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")
        helper.request(123, storage)
        assertTrue(helper.isRequesting(123))
        // Robolectric's shadow activity records the last permission request, which shows that the
        // request went out through the fragment's activity.
        assertArrayEquals(storage, shadowOf(fragment.requireActivity()).lastRequestedPermission.requestedPermissions)

        // A single result of -1 is fed back for 123; the pending state must clear and the grant
        // array must reach the callback unchanged.
        helper.onResult(123, storage, intArrayOf(-1))
        assertFalse(helper.isRequesting(123))
        assertEquals(-1, got.single()[0])
    }

    @Test
    fun uiControllerCallsBackOnceAndForgetsTheRequest() {
        val controller = PermissionUiController(fragment())
        var calls = 0
        controller.request(2, arrayOf("android.permission.RECORD_AUDIO")) { calls++ }
        assertTrue(controller.handles(2))
        controller.onRequestPermissionsResult(2, arrayOf("android.permission.RECORD_AUDIO"), intArrayOf(0))
        // The second, identical result must be ignored, so calls stays at 1.
        controller.onRequestPermissionsResult(2, arrayOf("android.permission.RECORD_AUDIO"), intArrayOf(0))
        assertEquals(1, calls)
        assertFalse(controller.handles(2))
    }
}
