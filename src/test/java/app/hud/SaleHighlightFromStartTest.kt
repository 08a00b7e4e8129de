/*
 * Checks, from a cold start of MainActivity with the StandInServerRule server running, that a sale
 * discount read from remote config makes the header's more button highlighted for a free user, and
 * that one tap on it clears the highlight. The discount is written to preferences before the
 * activity is built, so it is already in place while the app starts.
 */
package app.hud

import app.header.Header
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.gl.ui.AlphaSkin
import yo.activity.MainActivity
import yo.dev.StandInServerRule
import yo.dev.idleUntil
import yo.dev.tap
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** During an unseen sale the header's "more" button is highlighted for a free user; a tap on it removes the highlight. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class SaleHighlightFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theMoreButtonIsHighlightedDuringTheSaleUntilTapped() {
        components.AppComponents.preferences().putString("remote_config_values", """{"sale_discount_percent":"20"}""")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val win = activity.mainFragment()!!.windowController
        // Waits up to 30 s for both conditions. The weather must have loaded, and the HUD must be
        // the phone controller, before the header can be cast below.
        assertTrue(idleUntil(30000) { win.gameView.location().weather.current.weather.have && win.glView.hud is PhoneScreenController })
        // The 20 percent value stored above is expected to yield the sale_20 feature id.
        assertTrue(YoModel.licenseManager.isFree && YoModel.licenseManager.discountSaleFeatureId == "sale_20")
        val more = ((win.glView.hud as PhoneScreenController).header as Header).moreButton
        val skin = more.getSkin() as AlphaSkin
        assertTrue(idleUntil { skin.isHighlighted })
        // The tap is sent through the GL surface view, so it takes the same touch path as a
        // finger.
        tap((win.glView as scene.gl.GlSceneView).getGlSurfaceView(), more)
        assertTrue(idleUntil { !skin.isHighlighted })
    }
}
