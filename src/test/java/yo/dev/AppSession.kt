/*
 * Runs the app once as a user would start it and prints what it shows: the view tree, the host and
 * location state, the weather, the GL stage and landscape parts, a pan drag and two location
 * searches. System properties steer the run: app.landscape picks a landscape before the activity
 * is built, app.taps clicks the decor, and app.screenshot writes a PNG of the decor. Waits use the
 * real clock while the main looper is idled by hand.
 */
package yo.dev

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import yo.activity.MainActivity
import java.io.File
import java.io.FileOutputStream

/**
 * One session of the app as a user starts it: the Application from the manifest, then the launcher
 * activity. Prints the view tree and writes a screenshot (-Dapp.screenshot). Not a test: the name
 * keeps surefire away from it; [RunApp] runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = yo.host.YoWindowApplication::class)
class AppSession {
    @Test
    fun run() {
        // Runs before the activity is built, so the window opens with the landscape set on the
        // location.
        System.getProperty("app.landscape")?.takeIf { it.isNotEmpty() }?.let { pickLandscape(it) }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Defaults to zero taps; a non-numeric value throws NumberFormatException.
        val taps = System.getProperty("app.taps", "0").toInt()
        repeat(taps) { activity.window.decorView.performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        println("Application: ${activity.application.javaClass.name}")
        println("Activity: ${activity.javaClass.name}, lifecycle ${activity.lifecycle.currentState}")
        val decor = activity.window.decorView
        printTree(decor, 0)
        printWindow(activity)
        // Without app.screenshot the run ends here, after all printing.
        val path = System.getProperty("app.screenshot") ?: return
        // The bitmap takes the decor's laid-out size, here set by the w360dp-h640dp-xhdpi
        // qualifiers.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // parentFile is null for a bare file name, in which case no directory is made.
        File(path).parentFile?.mkdirs()
        FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $path (${bitmap.width}x${bitmap.height})")
    }

    /** The host load, the location it selected, and the landscape the window opened, with a drag across it. */
    private fun printWindow(activity: MainActivity) {
        println("Host loaded: ${oc.AppHost.isLoadTaskFinished}")
        val lm = yo.lib.mp.model.YoModel.locationManager
        val resolved = lm.resolveId(lm.selectedId)
        println("Location: selected=${lm.selectedId}, resolved=$resolved")
        val win = activity.mainFragment()?.windowController ?: return
        val weather = win.gameView.location().weather
        // Waits up to 15 seconds for both current weather and forecast data, then prints whatever
        // has arrived.
        val deadline = System.currentTimeMillis() + 15000
        while ((!weather.current.weather.have || !weather.forecast.forecast.hasData) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        }
        val first = weather.forecast.forecast.intervals.firstOrNull()
        println("Weather: now ${weather.current.weather.temperature} °C; forecast from " +
            (first?.let { "${java.time.Instant.ofEpochMilli(it.start)}: ${it.weather.temperature} °C" } ?: "none"))
        // With no landscape, this prints the line and returns, so the drag and search below are
        // skipped.
        val landscape = win.controller?.landscapeController?.nest?.landscape ?: return println("Landscape: none")
        println("Landscape: ${landscape.info?.id} (${landscape.javaClass.simpleName})")
        printStage(win.glView.stage, 1)
        println("Parts:")
        printParts(landscape.view.parts, 1)
        val surface = (win.glView as scene.gl.GlSceneView).getGlSurfaceView()
        // Copied, because the pan array read after the drag may be the same object, which would
        // make both printouts equal.
        val before = landscape.view.transform.pan.data.copyOf()
        // Two fingers pan the landscape (one finger moves the time).
        twoFingerDrag(surface, surface.width * 0.6f, surface.width * 0.3f, surface.height / 2f)
        val after = landscape.view.transform.pan.data
        println("Drag: pan ${before.toList()} -> ${after.toList()}")
        printSearch(activity)
    }

    /** The header's location button opens the search; two queries, then the picked place is shown. */
    private fun printSearch(activity: MainActivity) {
        searchAndPick(activity, listOf("par", "prag")) { query, items, status ->
            println("Search \"$query\": " + items.joinToString { "${it.title} (${it.description}) ${it.locationId}" } + status)
        }
        println("Picked: selected=${yo.lib.mp.model.YoModel.locationManager.selectedId}")
    }

    private fun printParts(part: app.landscape.download.LandscapeComponent, depth: Int) {
        println("  ".repeat(depth) + (part.name ?: part.javaClass.simpleName))
        for (c in part.children) printParts(c, depth + 1)
    }

    private fun printStage(o: rs.lib.mp.pixi.DisplayObject, depth: Int) {
        // Stops below depth 12 and skips invisible objects together with their whole subtree.
        if (depth > 12 || !o.isVisible) return
        val text = (o as? text.TextField)?.text?.let { " '$it'" } ?: ""
        val box = " @${o.x.toInt()},${o.y.toInt()} ${o.width.toInt()}x${o.height.toInt()}"
        println("  ".repeat(depth) + o.javaClass.simpleName + (o.name?.let { " \"$it\"" } ?: "") + box + text)
        if (o is rs.lib.mp.pixi.Container) for (c in o.children) printStage(c, depth + 1)
    }

    private fun printTree(view: View, depth: Int) {
        // runCatching keeps the walk going when an id has no resource entry name.
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("  ".repeat(depth) + view.javaClass.simpleName + (id?.let { " #$it" } ?: "") +
            " [${view.width}x${view.height}]" + text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTree(view.getChildAt(i), depth + 1)
    }

    /** -Dapp.landscape: the location's landscape setting picks the landscape that the window opens. */
    private fun pickLandscape(id: String) {
        // The host is loaded first so the location manager has a selected id whose landscape can
        // be set.
        oc.AppHost.loadHost(null)
        val deadline = System.currentTimeMillis() + 15000
        while (!oc.AppHost.isLoadTaskFinished && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        }
        val lm = yo.lib.mp.model.YoModel.locationManager
        // Throws when the selected id does not resolve or the cache has no info for it.
        app.location.LocationInfoCache.getOrThrow(lm.resolveId(lm.selectedId)!!).setLandscapeId(id)
    }
}
