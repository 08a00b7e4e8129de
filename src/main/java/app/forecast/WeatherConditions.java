/*
 * Holds a fixed table from condition keys such as "snowAndRain" to display labels such as "Sleet",
 * and hands back that same map instance on every call.
 */
package app.forecast;

import mapping.MapUtils;

import pairs.Pairs;

import java.util.Map;

public abstract class WeatherConditions {
    private static final Map CONDITION_LABELS = MapUtils.mapOf(Pairs.of("rain", "Rain"), Pairs.of("snow", "Snow"),
            Pairs.of("snowAndRain", "Sleet"), Pairs.of("overcast", "Overcast"),
            Pairs.of("partlyCloudy", "Partly Cloudy"), Pairs.of("clear", "Clear"),
            Pairs.of("thunderstorm", "Thunderstorm"));

    public static final Map getConditionLabels() {
        return CONDITION_LABELS;
    }
}
