/*
 * Keeps a fixed table of conditions for some script ids and merges it over the full id list on
 * first use. Every id in the list gets an entry, and those missing from the table get
 * YoScriptCondition with its default arguments. All three accessors return that merged map.
 * getConditions re-keys it by each id's String.hashCode and builds a new map on each call. The
 * season lists are shared between entries.
 */
package yo.nativeland.village

import app.actor.YoScriptCondition

/**
 * When each village script may run, by script id: its seasons, and whether rain keeps it
 * indoors. Scripts not listed run in any season and weather.
 */
object PrecipitationChanceController {
    private val WINTER = listOf<Any>("winter")
    private val WARM = listOf<Any>("spring", "summer", "autumn", "naked")
    /**
     * SUMMER is WARM without spring and autumn; both include "naked" as a season id.
     */
    private val SUMMER = listOf<Any>("summer", "naked")

    /**
     * Entries that pass ignorePrecip = false are the ones where rain counts; grandpa_sunbathe is
     * the only entry that also sets ignoreOvercast = false.
     */
    private val table: Map<String, YoScriptCondition> = mapOf(
        "grandpa_ski" to YoScriptCondition(seasons = WINTER),
        "grandpa_snowman" to YoScriptCondition(seasons = WINTER),
        "grandpa_ice_skating" to YoScriptCondition(seasons = WINTER),
        "grandpa_pig_sledding" to YoScriptCondition(seasons = WINTER),
        "grandpa_winter_fishing" to YoScriptCondition(seasons = WINTER),
        "grandpa_swimming" to YoScriptCondition(seasons = SUMMER, ignorePrecip = false),
        "grandpa_sunbathe" to YoScriptCondition(seasons = SUMMER, ignorePrecip = false, ignoreOvercast = false),
        "grandpa_mow" to YoScriptCondition(seasons = listOf("spring", "summer"), ignorePrecip = false),
        "grandpa_mushrooms" to YoScriptCondition(seasons = listOf("autumn")),
        "grandpa_apple_tree" to YoScriptCondition(seasons = listOf("summer", "autumn")),
        "grandpa_fishing" to YoScriptCondition(seasons = WARM),
        "grandpa_kite" to YoScriptCondition(seasons = WARM, ignorePrecip = false),
        "grandpa_artist" to YoScriptCondition(seasons = WARM, ignorePrecip = false),
        "grandpa_digging" to YoScriptCondition(seasons = WARM),
        "grandpa_workout" to YoScriptCondition(ignorePrecip = false),
        "grandpa_bench" to YoScriptCondition(ignorePrecip = false),
        "grandpa_bench_chicken_feed" to YoScriptCondition(seasons = WARM, ignorePrecip = false),
        "grandma_bench" to YoScriptCondition(ignorePrecip = false),
        "grandma_coffee" to YoScriptCondition(ignorePrecip = false),
        "grandma_wander" to YoScriptCondition(ignorePrecip = false),
        "grandma_milk_cow" to YoScriptCondition(seasons = WARM),
    )

    /**
     * The complete id list. Ids missing from table, such as grandpa_coffee or grandpa_well, get a
     * default condition in all.
     */
    private val ids = listOf(
        "grandma_bench", "grandma_coffee", "grandma_milk_bowl_serve", "grandma_milk_cow", "grandma_wander",
        "grandpa_apple_tree", "grandpa_artist", "grandpa_bench", "grandpa_bench_chicken_feed", "grandpa_coffee",
        "grandpa_digging", "grandpa_dog_play", "grandpa_fishing", "grandpa_ice_skating", "grandpa_kite", "grandpa_mow",
        "grandpa_mushrooms", "grandpa_pig_pursuit", "grandpa_pig_sledding", "grandpa_shaman",
        "grandpa_single_action", "grandpa_single_animation", "grandpa_ski", "grandpa_snowman", "grandpa_sunbathe",
        "grandpa_swimming", "grandpa_testbed", "grandpa_walk_around_house", "grandpa_wander", "grandpa_well",
        "grandpa_winter_fishing", "grandpa_woodcutter", "grandpa_workout",
    )

    /**
     * Built once, on first access, in the order of ids.
     */
    private val all: Map<String, YoScriptCondition> by lazy { ids.associateWith { table[it] ?: YoScriptCondition() } }

    /** The condition of every script id. */
    fun loadTemplates(): Map<String, YoScriptCondition> = all

    /**
     * Returns the same map as loadTemplates.
     */
    fun actionInfos(): Map<String, YoScriptCondition> = all

    /** The same, keyed by the actor id that the scripts give (see SpineWalkActor.getActorId). */
    fun getConditions(): Map<Int, YoScriptCondition> = all.mapKeys { it.key.hashCode() }
}
