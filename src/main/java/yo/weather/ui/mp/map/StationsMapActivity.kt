package yo.weather.ui.mp.map

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import app.location.LocationInfoCache
import app.location.WeatherStation

/**
 * The weather stations around a location (its "locationId" extra), to pick one. No map library
 * can be had here, so the stations are listed by name; the one picked goes back as "stationId".
 */
class StationsMapActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val info = LocationInfoCache.findInfo(intent.getStringExtra("locationId"))
        val serverStation = if (info != null && info.hasServer()) info.getServer().sourceInfo else null
        val stations: List<WeatherStation> = listOfNotNull(info?.getStationInfo(), serverStation).distinctBy { it.id }
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, stations.map { it.name ?: it.displayId() })
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, Intent().putExtra("stationId", stations[position].id))
            finish()
        }
        setContentView(list)
    }
}
