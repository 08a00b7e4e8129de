/*
 * Reads manifests from JSON and checks that the surprise menu's children keep their ids, labels
 * and optional emoji through copy(). A missing emoji reads as null, and a manifest without a
 * surprise menu has none.
 */
package yo.lib.mp.model.landscape.ui

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.landscape.LandscapeManifest

@RunWith(RobolectricTestRunner::class)
class SurpriseMenuTest {
    /**
     * Fills an empty LandscapeManifest with readJson. The cast throws if the JSON is not an
     * object.
     */
    private fun manifest(json: String) = LandscapeManifest().apply { readJson(JsonHelper.parseElement(json) as JsonObject) }

    @Test
    fun theManifestsSurpriseMenuIsReadAndKeptByACopy() {
        val manifest = manifest("""{"name":"Farm","surpriseMenu":{"children":[
            {"id":"ufo","label":"UFO","emoji":"U"},{"id":"rainbow","label":"Rainbow"}]}}""")
        // The menu is read from a copy, so the check also covers what copy() keeps.
        val items = checkNotNull(manifest.copy().surpriseMenuUi).children
        assertEquals(listOf("ufo", "rainbow"), items.map { it.id })
        assertEquals("UFO", items[0].label)
        assertEquals("U", items[0].emoji)
        assertNull(items[1].emoji)
        assertNull(manifest("""{"name":"Farm"}""").surpriseMenuUi)
    }
}
