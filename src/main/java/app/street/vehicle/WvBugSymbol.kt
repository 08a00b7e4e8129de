/*
 * Configures the Bug vehicle symbol with its size, scale, headlight offset, a random palette color
 * and the full NameSource.sounds() list as its varieties.
 */
package app.street.vehicle

import random.RandomUtils
import street.StreetLife as WelriVex
import vi.NameSource

class WvBugSymbol(welriVex: WelriVex) : VehicleSymbol(welriVex, "WvBugSymbol") {
    init {
        height = 147f
        scale = 11.75f
        setHeadlightRelative(67f, -26f)
        myColor = RandomUtils.randomItem(CopyrightBar.bugColors())
        varieties = NameSource.sounds()
    }
}
