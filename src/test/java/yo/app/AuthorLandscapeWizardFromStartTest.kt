package yo.app

import android.app.Activity
import android.content.Intent
import app.street.openFromStart
import app.street.startedActivity
import editor.SkyEraserIntents
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.gl.ui.RsButton
import server.standin.StandInServer
import yo.dev.idleUntil
import yo.host.YoWindowApplication
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.window.edit.SkyEdgePage
import yo.skyeraser.activity.SkyEraserActivity
import java.io.File

/** The window's platform host: the sky-edge page's "Erase the sky" opens the sky eraser through it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class AuthorLandscapeWizardFromStartTest {
    private var server: StandInServer? = null

    @Before
    fun setUp() {
        server = StandInServer.start()
    }

    @After
    fun tearDown() {
        server?.stop()
    }

    @Test
    fun eraseTheSkyOpensTheSkyEraserOnThePhotoAndItsSaveReloadsTheLandscape() {
        val dir = File(org.robolectric.RuntimeEnvironment.getApplication().filesDir, "landscapes/landscape_1")
        File("stubs/server/data/landscape/101").copyRecursively(dir)
        val landscape = openFromStart(dir.path)
        val win = startedActivity!!.mainFragment()!!.windowController
        assertTrue(win.maskDialog() is AuthorLandscapeWizard)
        val id = landscape.getInfo().id
        win.editLandscapeController.setLandscapeId(id)
        // The page offers the eraser on beta builds.
        geometry.DebugFlags.isBeta = true
        win.editLandscapeController.start(listOf(SkyEdgePage()))
        var erase: RsButton? = null
        assertTrue(idleUntil(10000) {
            erase = win.editLandscapeController.hContainer.children.flatMap { (it as? rs.lib.mp.pixi.Container)?.children ?: emptyList() }
                .filterIsInstance<RsButton>().firstOrNull { it.label().getText() == "Erase the sky" }
            erase?.stage != null
        })
        erase!!.onAction.dispatch(erase!!)
        val activity = shadowOf(startedActivity!!)
        var started: Intent? = null
        assertTrue(idleUntil(10000) { started = activity.peekNextStartedActivityForResult()?.intent; started != null })
        assertEquals(SkyEraserActivity::class.java.name, started!!.component!!.className)
        assertTrue(started!!.data.toString().matches(Regex("file://+.*/landscapes/landscape_1/photo.jpg")))
        assertEquals(id, started!!.getStringExtra("landscapeId"))

        activity.receiveResult(started, Activity.RESULT_OK, Intent().putExtra(SkyEraserIntents.EXTRA_LANDSCAPE_UPDATED, true))
        assertTrue(idleUntil(5000) { LandscapeInfoCollection.get(id).reloadPending })
    }
}
