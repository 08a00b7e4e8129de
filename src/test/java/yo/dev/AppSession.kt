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
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppSession {
    @Test
    fun run() {
        server.standin.StandInServer.startUnlessOff()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val taps = System.getProperty("app.taps", "0").toInt()
        repeat(taps) { activity.window.decorView.performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        println("Application: ${activity.application.javaClass.name}")
        println("Activity: ${activity.javaClass.name}, lifecycle ${activity.lifecycle.currentState}")
        val decor = activity.window.decorView
        printTree(decor, 0)
        val path = System.getProperty("app.screenshot") ?: return
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File(path).parentFile?.mkdirs()
        FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $path (${bitmap.width}x${bitmap.height})")
    }

    private fun printTree(view: View, depth: Int) {
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("  ".repeat(depth) + view.javaClass.simpleName + (id?.let { " #$it" } ?: "") +
            " [${view.width}x${view.height}]" + text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTree(view.getChildAt(i), depth + 1)
    }
}
