/*
 * Keeps the list of landscape action ids that the current season allows. The list is rebuilt by
 * start and again whenever the landscape context reports a season or full change that alters the
 * season id. Each rebuild reads the ids from the landscape manifest and maps known ids to an
 * action info key. Such an id is kept only if that info lists the current season; ids without a
 * mapping always pass. Every rebuild ends by dispatching onActionsChange with null. start must run
 * before currentSeasonId is read or getActions holds anything, and dispose unhooks the context
 * callback.
 */
package app.actor

import yo.nativeland.village.PrecipitationChanceController
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import rs.core.event.DeltaEvent
import rs.core.event.Event
import season.SeasonModel

class SeasonActionsController(private val landscape: SeasonalLandscape) {
    /**
     * Being lateinit, reading this before start throws UninitializedPropertyAccessException.
     */
    lateinit var currentSeasonId: String
    private val actions = ArrayList<String>()

    /**
     * Returns the live list, so a caller holding it sees it cleared and refilled on each rebuild.
     */
    fun getActions(): List<String> = actions

    fun getSeasonModel(): SeasonModel = landscape.getContext().model.season

    fun dispose() {
        landscape.getContext().onChange.removeCallback(::onContextChange)
    }

    fun start() {
        currentSeasonId = getSeasonModel().seasonId()
        landscape.getContext().onChange.addCallback(::onContextChange)
        rebuildActions()
    }

    private fun isAvailable(actionId: String): Boolean {
        // getValue throws NoSuchElementException when the key has no action info.
        val actionData = PrecipitationChanceController.actionInfos().getValue(actionId)
        return actionData.seasons.contains(currentSeasonId)
    }

    private fun onContextChange(e: Event) {
        // Both casts assume every onChange event is a DeltaEvent carrying a LandscapeContextDelta;
        // any other type throws ClassCastException.
        val de = e as DeltaEvent
        val delta = de.delta as LandscapeContextDelta
        if (delta.all || delta.season) {
            val id = getSeasonModel().seasonId()
            // Skipping an unchanged id avoids a rebuild and a dispatch when a season delta leaves
            // the season as it was.
            if (currentSeasonId != id) {
                currentSeasonId = id
                rebuildActions()
            }
        }
    }

    private fun rebuildActions() {
        actions.clear()
        // A manifest without actions fails here with IllegalStateException, before the cleared
        // list is refilled.
        val data = landscape.landscapeInfo().getManifest().getActions() ?: error("Required value was null.")
        for (id in data.getIds()) {
            // Example: in a season not listed for grandpa_ski, "ski" is dropped, while an id not
            // matched by any branch stays.
            if (id == "snowman") {
                if (isAvailable("grandpa_snowman")) {
                    actions.add(id)
                }
            } else if (id == "sunbathe") {
                if (isAvailable("grandpa_sunbathe")) {
                    actions.add(id)
                }
            } else if (id == "artist") {
                if (isAvailable("grandpa_artist")) {
                    actions.add(id)
                }
            } else if (id == "scythe") {
                if (isAvailable("grandpa_mow")) {
                    actions.add(id)
                }
            } else if (id == "sleigh") {
                if (isAvailable("grandpa_pig_sledding")) {
                    actions.add(id)
                }
            } else if (id == "tamburin") {
                if (isAvailable("grandpa_shaman")) {
                    actions.add(id)
                }
            } else if (id == "ski") {
                if (isAvailable("grandpa_ski")) {
                    actions.add(id)
                }
            } else if (id == "duck") {
                // "duck" and "swim" both depend on grandpa_swimming, so they appear or vanish
                // together.
                if (isAvailable("grandpa_swimming")) {
                    actions.add(id)
                }
            } else if (id == "swim") {
                if (isAvailable("grandpa_swimming")) {
                    actions.add(id)
                }
            } else if (id == "spade") {
                if (isAvailable("grandpa_digging")) {
                    actions.add(id)
                }
            } else if (id == "mushroom") {
                if (isAvailable("grandpa_mushrooms")) {
                    actions.add(id)
                }
            } else if (id == "skating") {
                if (isAvailable("grandpa_ice_skating")) {
                    actions.add(id)
                }
            } else {
                actions.add(id)
            }
        }
        // Dispatched after every rebuild, even when the new list equals the old one.
        landscape.onActionsChange.dispatch(null)
    }
}
