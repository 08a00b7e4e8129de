package app.actor

import actor2.SpineLandscapeActor
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import yo.activity.MainActivity
import yo.dev.idleUntil

/** The window that the start opens. */
internal fun startWindow() = Robolectric.buildActivity(MainActivity::class.java).setup().get().mainFragment()!!.windowController

/** The window's village, once its grandpa is on the life layer. */
internal fun village(win: app.window2.AndroidWindow): SeasonalLandscape {
    assertTrue(idleUntil {
        val l = win.controller?.landscapeController?.nest?.landscape
        l is SeasonalLandscape && runCatching { characters(l).containsKey("grandpa") }.getOrDefault(false)
    })
    return win.controller!!.landscapeController!!.nest.landscape as SeasonalLandscape
}

/** The village's characters on its life layer, by name (their skeleton holders left out). */
internal fun characters(l: SeasonalLandscape): Map<String, SpineLandscapeActor> =
    l.life.container.children.filterIsInstance<SpineLandscapeActor>().filter { !it.name.orEmpty().endsWith("_spn") }
        .associateBy { it.name.orEmpty() }
