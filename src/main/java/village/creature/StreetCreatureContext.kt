/*
 * Fills the base creature context from a StreetLife at construction; checkNotNull throws if that
 * StreetLife's root sprite is still null.
 */
package village.creature

import life.BaseCreatureContext
import street.StreetLife

class StreetCreatureContext(private val welriVex: StreetLife): BaseCreatureContext() {
    init {
        setLandscapeView(welriVex.getLandscapeView())
        setContainer(welriVex.getContainer())
        setRootSprite(checkNotNull(welriVex.rootSprite))
    }

    fun getWelriVex(): StreetLife {
        return welriVex
    }

}
