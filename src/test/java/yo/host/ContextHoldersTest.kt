/*
 * Checks that creating the Application puts the same instance into five context holders, each
 * compared by identity, so a wrapped or different context fails.
 */
package yo.host

import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContextHoldersTest {
    @Test
    fun theApplicationSetsTheContextHoldersWhenCreated() {
        val app = RuntimeEnvironment.getApplication()
        assertSame(app, geometry.ContextHolder.context)
        assertSame(app, geometry.AppContext.getContext())
        assertSame(app, geometry.ContextProvider.instance.context)
        assertSame(app, runtime.AppContext.context)
        assertSame(app, application.AppHolder.getInstance().getContext())
    }
}
