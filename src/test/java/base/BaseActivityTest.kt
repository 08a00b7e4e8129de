/*
 * Tests how BaseFragmentActivity gates its own creation on a Scheduler, using a hand-driven Gate.
 * Until the gate is released the activity is not ready, and neither doCreate nor the content
 * fragment runs. After release the fragment gets the first back press, and the next back request
 * finishes the activity. An activity destroyed before release never runs doCreate or doDestroy,
 * even when the gate opens later.
 */
package base

import activity.BaseFragmentActivity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import geometry.Scheduler
import geometry.Task2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {
    /** Ready once [release] is called; holds the waiting actions until then. */
    class Gate : Scheduler() {
        /**
         * Tasks scheduled before release queue here in arrival order.
         */
        private val waiting = ArrayList<Task2>()
        private var open = false
        override fun isActive() = open
        override fun schedule(task: Task2) {
            if (open) task.run() else waiting.add(task)
        }
        fun release() {
            // Set first so that tasks scheduled while the queue runs execute at once.
            open = true
            waiting.forEach { it.run() }
        }
    }

    class BackFragment : BaseFragment() {
        var claims = 1
        /**
         * Returns true only on the first call (1 > 0) and false after that (0 > 0), so the
         * fragment absorbs exactly one back press.
         */
        override fun doBackPressed(): Boolean = claims-- > 0
        override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = View(inflater.context)
    }

    /**
     * The constructor reads the companion's gate when the activity is instantiated, so each test
     * must assign a fresh Gate before building the activity.
     */
    class HostActivity : BaseFragmentActivity(gate, CONTAINER) {
        var created = 0
        var destroyed = 0
        override fun doCreate(savedInstanceState: Bundle?) {
            created++
            setContentView(FrameLayout(this).apply { id = CONTAINER })
        }
        override fun createFragment(savedInstanceState: Bundle?): Fragment = BackFragment()
        override fun doDestroy() {
            destroyed++
        }
    }

    companion object {
        const val CONTAINER = 0x7f0f0001
        /**
         * Shared by every HostActivity built afterwards; the tests replace it rather than reuse
         * it.
         */
        var gate = Gate()
    }

    @Test
    fun contentWaitsForReadinessAndBackGoesToFragmentFirst() {
        gate = Gate()
        val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        val activity = controller.get()
        // setup() has run the whole lifecycle, yet creation still waits on the closed gate.
        assertFalse(activity.isReady())
        assertEquals(0, activity.created)

        // Releasing runs the queued creation synchronously, so the asserts below need no idling.
        gate.release()
        assertTrue(activity.isReady())
        assertEquals(1, activity.created)
        val fragment = activity.findContentFragment() as BackFragment
        assertNotNull(fragment.view)

        // The fragment's single claim swallows this press, so the activity keeps running.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        // With the claim used up the fragment declines, and the activity finishes.
        activity.goBack()
        assertTrue(activity.isFinishing)

        controller.destroy()
        assertEquals(1, activity.destroyed)
    }

    @Test
    fun destroyedBeforeReadyNeverCreatesContent() {
        gate = Gate()
        val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        val activity = controller.get()
        // The activity is torn down while its creation task is still queued.
        controller.pause().stop().destroy()
        gate.release()
        // The late release does not create content for the destroyed activity, and doDestroy never
        // runs because doCreate never did.
        assertEquals(0, activity.created)
        assertEquals(0, activity.destroyed)
    }
}
