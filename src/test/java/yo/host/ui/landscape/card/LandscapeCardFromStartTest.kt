/*
 * Follows a premium landscape from its catalogue row to its card and through a rewarded video that
 * gets no fill. Tapping the "Old town" row's action button starts an activity that Robolectric
 * only records. The test therefore builds LandscapeCardActivity itself from the recorded intent.
 * It then checks the cover views, taps Watch, and reads the RewardedVideoViewModel of the fragment
 * with id card. The landscape must not become a rewarded trial, the main button must still offer
 * the full version, and the card must stay open.
 */
package yo.host.ui.landscape.card

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import landscape.cover.RewardedVideoViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import organizeritems.LandscapeItemViewHolder
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.MainActivity
import yo.app.R
import yo.dev.StandInServerRule
import yo.dev.holdersIn
import yo.dev.idleUntil
import yo.dev.openCatalogue
import yo.host.YoWindowApplication
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/** The card of the catalogue's premium landscape shows its cover; its rewarded video ends on no fill and the landscape stays locked. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class LandscapeCardFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun thePremiumCardsRewardedVideoEndsOnNoFillAndTheLandscapeStaysLocked() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val organizer = openCatalogue(activity)
        // A local function, so each call searches the holders that are bound at that moment;
        // toString makes the CharSequence title compare as a string.
        fun premium() = holdersIn<LandscapeItemViewHolder>(organizer.requireView())
            .firstOrNull { it.itemView.findViewById<TextView>(R.id.title).text.toString() == "Old town" }
        assertTrue(idleUntil { premium() != null })
        premium()!!.itemView.findViewById<View>(R.id.action_button).performClick()
        assertTrue(idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        // nextStartedActivity consumes the recorded intent, and passing it to buildActivity gives
        // the card the same extras the catalogue sent.
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertNotNull(card.findViewById<View>(R.id.landscape_cover))
        assertNotNull(card.findViewById<View>(R.id.thumbnail_cover))

        val watch = card.findViewById<Button>(R.id.watch)
        assertEquals(View.VISIBLE, watch.visibility)
        watch.performClick()
        // Using the card fragment as owner returns the view model already stored for that fragment
        // and class, creating one only if none exists.
        val model = ViewModelProvider(card.supportFragmentManager.findFragmentById(R.id.card)!!)[RewardedVideoViewModel::class.java]
        // result stays null until the video flow ends; with no fill it ends without a watched ad.
        assertTrue(idleUntil { model.result != null })
        assertFalse(model.result!!.wasAdWatched())
        val id = model.binding.landscape.item!!.landscapeId
        // getOrNull returns null for an id that is not in the collection, and "== true" counts
        // that as not being a trial.
        assertFalse(LandscapeInfoCollection.getOrNull(id)?.isRewardedTrial == true)
        assertEquals("Get Full Version", card.findViewById<Button>(R.id.button).text.toString())
        assertFalse(card.isFinishing)
    }
}
