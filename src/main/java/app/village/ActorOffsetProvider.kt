/*
 * Returns a fixed offset for the grandpa and grandma actors of the landscape's life scene: -40 and
 * 33.
 */
package app.village

import app.actor.ActorRole
import app.actor.SeasonalLandscape
import app.actor.VillageLifePart
import app.landscape.download.LandscapeView
import rs.lib.mp.gl.actor.Actor

class ActorOffsetProvider(private val view: LandscapeView) {
    /**
     * Construction throws ClassCastException if the view's landscape is not a SeasonalLandscape.
     */
    private val landscape = view.landscape as SeasonalLandscape
    private val scene: VillageLifePart = landscape.life

    fun getActorOffset(actor : Actor) : Float {
        // Actors are matched by equality, and any other actor throws IllegalStateException.
        return when (actor) {
            scene.grandpaActor -> offsets.getValue(ActorRole.GRANDPA)
            scene.grandmaActor -> offsets.getValue(ActorRole.GRANDMA)
            else -> throw IllegalStateException("Unexpected actor")
        }
    }

    companion object {
        val offsets = mapOf(ActorRole.GRANDPA to -40f, ActorRole.GRANDMA to 33f)
    }
}
