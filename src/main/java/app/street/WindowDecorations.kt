/*
 * Shows three window decorations only while the weather has condition 1 and the context is lit.
 * updateDecorations compares that state with decorationsVisible and creates or disposes the
 * decorations only when it changes. doInit runs it once, and doUpdate reruns it on changed or
 * forced updates. Each decoration is added to the container and tracked in the list so it can be
 * disposed later.
 */
package app.street

import core.UpdateDelta
import decoration.WindowDecoration
import kotlin.math.PI
import app.landscape.download.LandscapeComponent
import random.RandomUtils

class WindowDecorations : LandscapeComponent() {

    private val decorations = ArrayList<WindowDecoration>()

    private var decorationsVisible = false

    private fun populateDecorations() {
        // The cast throws unless the host landscape is a StationLandscape, and the route must be
        // non-null.
        val landscape = landscapeView.landscape as StationLandscape
        checkNotNull(landscape.stationInfo.route)
        // All three decorations share worldZ 790 × scale, and their screen positions scale the
        // same way.
        var d = 790f * scale
        val s = createDecoration()

        s.worldZ = d
        s.screenX = 283.45f * scale
        s.screenY = 1161.35f * scale
        // A random angle between −10° and 10° is converted to radians; 10° gives about 0.1745.
        s.rotation = (RandomUtils.randomFloat(-10f, 10f) * PI / 180).toFloat()
        s.scale = 0.6f
        addDecoration(s)

        val s2 = createDecoration()
        s2.worldZ = d
        s2.screenX = 712.6f * scale
        s2.screenY = 1161.35f * scale
        s2.rotation = (RandomUtils.randomFloat(-10f, 10f) * PI / 180).toFloat()
        s2.scale = 0.9f
        addDecoration(s2)

        val s3 = createDecoration()
        s3.worldZ = d
        s3.screenX = 849.25f * scale
        s3.screenY = 1135.4f * scale
        s3.rotation = (RandomUtils.randomFloat(-10f, 10f) * PI / 180).toFloat()
        s3.scale = 0.8f
        addDecoration(s3)
    }

    private fun addDecoration(s: WindowDecoration) {
        container.addChild(s)
        decorations.add(s)
    }

    private fun createDecoration(): WindowDecoration {
        val decoration = WindowDecoration(landscapeView)
        decoration.isZOrderUpdateEnabled = true
        return decoration
    }

    private fun clearDecorations() {
        // Disposes each decoration, then empties the list so the next populate starts fresh.
        for (n in decorations) {
            n.dispose()
        }
        decorations.clear()
    }

    private fun updateDecorations() {
        val context = landscape.context
        val weather = context.weather
        val visible = weather.hasCondition(1) && context.isLit()

        // Returns when nothing changed, so the decorations are not rebuilt on every update.
        if (decorationsVisible == visible) return
        decorationsVisible = visible
        if (visible) {
            populateDecorations()
        } else {
            clearDecorations()
        }
    }

    override fun doDispose() {
        // Clears the decorations only if they are currently shown.
        if (decorationsVisible) {
            decorationsVisible = false
            clearDecorations()
        }
    }

    override fun doUpdate(delta: UpdateDelta) {
        // Updates that are neither changed nor forced are ignored.
        if (!delta.changed && !delta.forced) return

        updateDecorations()

    }

    override fun doInit() {
        updateDecorations()
    }
}
