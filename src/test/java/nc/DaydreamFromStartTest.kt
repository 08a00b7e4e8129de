/*
 * Plays the system's part in starting the screensaver on DaydreamService: its dream manager is
 * replaced by a proxy that captures the activity intent. The hidden `attach` is called with a
 * fresh token, and a DreamActivity is built from the captured intent. The test then waits up to 60
 * s for the dream's window to show a landscape with a stage. It ends by checking that "#home" is
 * selected and that the landscape is the one resolved for it.
 */
package nc

import org.junit.Rule
import yo.dev.StandInServerRule
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IRemoteCallback
import android.service.dreams.DreamActivity
import android.service.dreams.IDreamManager
import app.landscape.download.Landscape
import oc.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import server.standin.StandInServer
import yo.dev.idleUntil
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import java.lang.reflect.Proxy

/** The system starts the screensaver; its daydream window opens the home's landscape. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class DaydreamFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theScreensaverOpensTheHomeLandscape() {
        val dream = Robolectric.buildService(DaydreamService::class.java).create().get()
        // As the system does: it attaches the dream with a token, the dream asks for its activity, whose window
        // calls onAttachedToWindow, then the dream starts.
        var dreamIntent: Intent? = null
        // The proxy records the intent passed to startDreamActivity, returns false from boolean
        // methods and returns null from all others.
        val manager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IDreamManager::class.java)) { _, m, args ->
            if (m.name == "startDreamActivity") dreamIntent = args[0] as Intent
            if (m.returnType == java.lang.Boolean.TYPE) false else null
        }
        // The dream's `mDreamManager` field is replaced, so its calls reach the proxy.
        ReflectionHelpers.setField(dream, "mDreamManager", manager)
        val started = object : IRemoteCallback.Stub() {
            override fun sendResult(data: Bundle?) {}
        }
        // `attach(IBinder, boolean, boolean, IRemoteCallback)` is called by reflection with a new
        // Binder token and a callback that ignores its result.
        ReflectionHelpers.callInstanceMethod<Any>(dream, "attach", from(IBinder::class.java, Binder()),
            from(Boolean::class.javaPrimitiveType, false), from(Boolean::class.javaPrimitiveType, false),
            from(IRemoteCallback::class.java, started))
        assertTrue(idleUntil { dreamIntent != null })
        Robolectric.buildActivity(DreamActivity::class.java, dreamIntent).setup()
        var landscape: Landscape? = null
        assertTrue(idleUntil(60000) {
            // The private `window` field is read on each poll, since a null window just means not
            // ready yet.
            val win = ReflectionHelpers.getField<DaydreamWindow?>(dream, "window")
            landscape = win?.controller?.landscapeController?.nest?.landscape
            AppHost.isLoadTaskFinished && landscape?.stage != null
        })
        assertEquals("#home", YoModel.locationManager.selectedId)
        // The shown landscape's id must match the one the landscape manager resolves for "#home".
        assertEquals(YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home"), landscape!!.info!!.id)
    }
}
