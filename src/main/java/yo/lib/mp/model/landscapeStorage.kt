package yo.lib.mp.model

import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage

/** The storage access framework folder of the user's landscapes. */
val YoStorage.landscapeStorage: LandscapeStorage
    get() = getLandscapeStorage()

/** The same folder through a plain function. */
fun getLandscapeStorage(): LandscapeStorage = YoStorage.getLandscapeStorage()
