/*
 * Checks that GpuInfo.findGpuSpec reduces a full renderer string from several vendors to its table
 * key and finds the spec's year, and that an unknown model or unknown vendor gives null.
 */
package gpu

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GpuInfoTest {
    /**
     * Null when no spec matches.
     */
    private fun year(renderer: String) = GpuInfo.findGpuSpec(renderer)?.year

    @Test
    fun rendererIsReducedToTheTableKeyOfItsVendor() {
        assertEquals(2018, year("Mali-G76 MP12"))
        assertEquals(2022, year("Immortalis-G715"))
        assertEquals(2019, year("Adreno (TM) 640"))
        assertEquals(2017, year("PowerVR Rogue GE8320"))
        assertEquals(2011, year("NVIDIA Tegra 3 (x)"))
    }

    @Test
    fun unknownModelOrVendorGivesNoSpec() {
        assertNull(GpuInfo.findGpuSpec("Mali-G9999"))
        assertNull(GpuInfo.findGpuSpec("Intel HD"))
    }
}
