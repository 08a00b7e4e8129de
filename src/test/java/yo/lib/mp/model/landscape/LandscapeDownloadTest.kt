/*
 * Resolves a landscape id for "102" through LandscapeServer and downloads its manifest from the
 * rule's server with LandscapeManifestLoadTask. It checks that the info collection holds a
 * manifest named Lake and that the manifest file was written under the info's local path.
 */
package yo.lib.mp.model.landscape

import geometry.Platform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import yo.dev.StandInServerRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.file.runToEnd
import java.io.File

/** The landscape server is the stand-in, reached through the JVM's proxy and trust settings. */
@RunWith(RobolectricTestRunner::class)
class LandscapeDownloadTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Before
    fun setUp() {
        Platform.init()
    }

    @Test
    fun aServerLandscapesManifestIsDownloadedAndRead() {
        val id = LandscapeServer.resolveFenneRenId("102")
        val task = LandscapeManifestLoadTask(id).runToEnd()
        assertTrue(task.isSuccess)
        val info = LandscapeInfoCollection.get(id)
        assertEquals("Lake", info.manifest.name)
        // The file check shows the manifest was kept on disk, not only read into memory.
        assertTrue(File(info.localPath, LandscapeManifest.FILE_NAME).isFile)
    }
}
