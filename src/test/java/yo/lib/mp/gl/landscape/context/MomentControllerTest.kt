/*
 * Tests MomentController and Moment with a Ticker that the test advances by hand. The first test
 * checks three things: a chosen time takes the moment out of live, goLive brings it back over
 * LIVE_TRANSITION_MS of ticks while a transition is pending, and a time chosen during that return
 * ends it. The second test checks that setting a local hour on a live moment keeps today's date in
 * the moment's time zone.
 */
package yo.lib.mp.gl.landscape.context

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import time.Moment
import time.Ticker

@RunWith(RobolectricTestRunner::class)
class MomentControllerTest {
    @Test
    fun aChosenTimeLeavesLiveAndGoLiveReturnsThroughAPendingTransition() {
        val ticker = Ticker()
        val controller = MomentController(Moment(), ticker)
        val moment = controller.moment
        val hour = 3_600_000L
        // Ten hours back, which gives the halfway check below a span to measure against.
        val past = System.currentTimeMillis() - 10 * hour

        controller.setInstantLocalTimeMs(past)
        assertFalse(moment.isLive())
        assertEquals(past, moment.getTimeMs())

        controller.goLive()
        assertTrue(controller.isLiveTransitionPending())
        ticker.tick(MomentController.LIVE_TRANSITION_MS / 2)
        assertFalse(moment.isLive())
        // Halfway through the transition the moment has covered more than four of the ten hours
        // toward now, but it is not live yet.
        assertTrue(moment.getTimeMs() > past + 4 * hour)
        ticker.tick(MomentController.LIVE_TRANSITION_MS / 2)
        assertTrue(moment.isLive())
        assertFalse(controller.isLiveTransitionPending())

        // a time chosen while returning ends the transition there
        controller.setInstantLocalTimeMs(past)
        // goLive starts a new return, and the time set right after it cancels that return.
        controller.goLive()
        controller.setInstantLocalTimeMs(past)
        // A full transition's worth of ticks afterwards moves nothing: the moment stays at past.
        ticker.tick(MomentController.LIVE_TRANSITION_MS)
        assertFalse(controller.isLiveTransitionPending())
        assertEquals(past, moment.getTimeMs())
    }

    @Test
    fun anHourSetOnALiveMomentFallsOnTodayInItsZone() {
        val moment = Moment()
        moment.setTimeZone(10f)
        val now = System.currentTimeMillis()
        moment.setLocalHour(12f)
        // Zone 10 counts as ten hours east, so the local day is taken from now plus ten hours.
        // Local noon is then 12 - 10 = 2 hours after that day's UTC midnight.
        val localDay = Math.floorDiv(now + 10 * 3_600_000L, 86_400_000L)
        assertEquals(localDay * 86_400_000L + 2 * 3_600_000L, moment.getTimeMs())
    }
}
