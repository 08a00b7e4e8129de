/*
 * Immutable conditions with broad defaults: every Int range spans Int.MIN_VALUE to Int.MAX_VALUE,
 * and precipitation and overcast are ignored unless set.
 */
package app.actor

import climate.Seasons

data class YoScriptCondition(
    val seasons: List<Any> = Seasons.DEFAULT_LIST,
    val clouds: List<Any> = emptyList(),
    val temp: IntRange = IntRange(Int.MIN_VALUE, Int.MAX_VALUE),
    val waterTemp: IntRange = IntRange(Int.MIN_VALUE, Int.MAX_VALUE),
    val hour: IntRange = IntRange(Int.MIN_VALUE, Int.MAX_VALUE),
    val ignoreSleep: Boolean = false,
    val ignorePrecip: Boolean = true,
    val ignoreOvercast: Boolean = true,
)
