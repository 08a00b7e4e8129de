/*
 * Carries a weather observation with its position, accuracy, hold time and optional location id to
 * and from a WorkManager Data bundle. toData writes every field under fixed keys and adds
 * locationId only when it is set, and fromData reads the same keys back, using defaults for any
 * that are absent.
 */
package yo.host.worker

import androidx.work.Data

class WeatherJobData {
    private var weather = ""
    private var utcObserved: Long = 0
    private var lat = 0.0
    private var lon = 0.0
    private var altitude = 0.0
    /**
     * A new object starts with NaN, while fromData falls back to 0f only when the key is absent;
     * toData always writes the key, so a round trip keeps NaN.
     */
    private var accuracy = Float.NaN
    private var holdFor: Long = 0
    private var locationId: String? = null
    fun toData(): Data {
        val builder = Data.Builder()
            .putString("weather", weather)
            .putLong("utc_observed", utcObserved)
            .putDouble("lat", lat)
            .putDouble("lon", lon)
            .putDouble("altitude", altitude)
            .putFloat("accuracy", accuracy)
            .putLong("holdFor", holdFor)
        // Skipping a null id leaves the key absent, so fromData reads it back as null.
        if (locationId != null) {
            builder.putString("locationId", locationId)
        }
        return builder.build()
    }

    fun getAccuracy(): Float {
        return accuracy
    }

    fun getAltitude(): Double {
        return altitude
    }

    fun getUtcObserved(): Long {
        return utcObserved
    }

    fun getHoldFor(): Long {
        return holdFor
    }

    fun getLat(): Double {
        return lat
    }

    fun getLon(): Double {
        return lon
    }

    fun getLocationId(): String? {
        return locationId
    }

    fun setAccuracy(accuracy: Float) {
        this.accuracy = accuracy
    }

    fun setAltitude(altitude: Double) {
        this.altitude = altitude
    }

    fun setUtcObserved(utcObserved: Long) {
        this.utcObserved = utcObserved
    }

    fun setHoldFor(holdFor: Long) {
        this.holdFor = holdFor
    }

    fun setLat(lat: Double) {
        this.lat = lat
    }

    fun setLon(lon: Double) {
        this.lon = lon
    }

    fun setLocationId(locationId: String?) {
        this.locationId = locationId
    }

    /**
     * There is no matching getter, so this value leaves the object only through toData.
     */
    fun setWeather(weatherPresent: String) {
        weather = weatherPresent
    }

    companion object {
        fun fromData(data: Data): WeatherJobData {
            val result = WeatherJobData()
            // A missing weather string becomes empty, the same as the field's initial value.
            result.setWeather(data.getString("weather") ?: "")
            result.setHoldFor(data.getLong("holdFor", 0))
            result.setUtcObserved(data.getLong("utc_observed", 0))
            result.setLat(data.getDouble("lat", 0.0))
            result.setLon(data.getDouble("lon", 0.0))
            result.setAltitude(data.getDouble("altitude", 0.0))
            result.setAccuracy(data.getFloat("accuracy", 0f))
            result.setLocationId(data.getString("locationId"))
            return result
        }
    }
}
