/*
 * Loads the location store and location settings from the options database at startup, then fills
 * in built-in locations. doInit marks the store as loading, registers this task with the manager
 * and adds a DbLoadTask child, which reads the settings JSON and every saved location in one
 * transaction. When that child finishes, onDbLoadFinish rebuilds the store, links district
 * locations to their cities, applies the settings, makes sure Oxford exists and adds a demo set if
 * nothing was loaded. All of that runs between the manager's beginLoad and finishLoad, and
 * doAfterFinish clears the manager's reference to this task.
 */
package app.location

import app.location.LocationInfoCache as LocationStore
import app.json.toJsonObject
import app.json.upload.JsonHelper
import app.options.OptionsStore
import app.reporting.Crashlytics
import geometry.Platform
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.p
import rs.core.severe
import rs.core.task.ThreadSwitchTask as ChildTask
import rs.core.task.CompositeTask
import rs.core.task.ScopedTask
import rs.core.task.TaskEvent

class LocationManagerLoadTask(private val locationManager: LocationManager) : CompositeTask() {
	/**
	 * Set only in onDbLoadFinish, from whether the store is still empty after the database
	 * locations are loaded.
	 */
	private var needsDefaults = false

	/**
	 * Fires GLOBAL_ADDED on the manager, then reads each embedded demo entry into a new
	 * LocationInfo, stores it and passes all the ids to the manager in array order, with false as
	 * the second argument.
	 */
	private fun addDefaultLocations2() {
		p("addDefaultLocations()")

		locationManager.notifyChanged(LocationManager.ChangeType.GLOBAL_ADDED)

		val ids = ArrayList<String>()

		// The embedded document has six entries under "location", each with a "server" object;
		// some also carry a landscape key or a landscapes list.
		val json = JsonHelper.parseElement(
			"""{
		"location" :[
		{
         "landscape": "com.yowindow.town",
		  "demo": "true",
         "server": {
             "id": "gn:3067696",
             "name": "Prague",
             "path": "3077311/3067695/3067696",
             "latitude": "50.09",
             "longitude": "14.42",
             "e_time_zone": "2:00",
             "season_map": "02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter",
             "icao_id": "LKKB",
             "e_digest": "83f6a0282de2f43a30f4ee021e6f99ba_2:00"
            }
        },
        {
		     "demo": "true",
            "server": {
"icao_distance": "1.82548",
"id": "5128581",
"latitude": "40.71",
"longitude": "-74.01",
"season_map": "02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter",
"p": "8175133",
"e_digest": "ca0242db9123aef4dc2bb5e3f405fb13_-5:00",
"elevation": "57",
"e_time_zone": "-5:00",
"path": "6252001/5128638/5128581",
"landscapes": {
"l": [
{
"id": "640",
"name": "Empire State Building",
"v": "9",
"geoname_id": "5128581"
},
{
"id": "150",
"name": "Liberty Statue",
"geoname_id": "5128581"
},
{
"id": "203",
"name": "Lower Manhattan",
"geoname_id": "5128581"
},
{
"geoname_id": "5128581",
"name": "New York skyline",
"id": "204"
},
{
"id": "210",
"name": "Brooklyn Bridge",
"geoname_id": "5128581"
},
{
"id": "147",
"name": "Chrysler Building",
"geoname_id": "5128581"
}
]
},
"country_name": "United States",
"icao_name": "MANHATTAN/DWNTWN",
"name": "New York",
"icao_id": "KJRB"
}
		  },
         {
             "landscape": "com.yowindow.valley",
		      "demo": "true",
             "server": {
                 "id": "gn:2775220",
                 "name": "Innsbruck",
                 "path": "2782113/2763586/2775220",
                 "latitude": "47.26",
                 "longitude": "11.39",
                 "e_time_zone": "2:00",
                 "season_map": "03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter",
                 "icao_id": "LOWI",
                 "e_digest": "6c404058d1c87b2fcb325bec9fc4251a_2:00",
                 "currentProviderId": "metar",
                 "forecastProviderId": "yrno"
             }
         },


        {
            "landscape": "com.yowindow.oriental",
		     "demo": "true",
		    "server": {
                "id": "gn:1850147",
                "name": "Tokyo",
                "path": "1861060/1850144/1850147",
                "latitude": "35.61",
                "longitude": "139.58",
                "e_time_zone": "9:00",
                "season_map": "02.20:spring/03.20:summer/12.05:autumn/12.20:naked",
                "icao": "RJTT",
                "e_digest": "676089cc3f26ba1f7b105a10c12e4ad2_9:00"
            }
        },
        {
            "landscape": "com.yowindow.seaside",
		     "demo": "true",
		    "server": {
                "id": "gn:5368361",
                "name": "Los Angeles",
                "path": "6252001/5332921/5368361",
                "latitude": "34.05",
                "longitude": "-118.24",
                "e_time_zone": "-8:00",
                "season_map": "02.20:spring/03.20:summer/12.05:autumn/12.20:naked",
                "icao": "KCQT",
                "e_digest": "b1daac9c30d379a57eb0ef40a30aac65_-8:00"
            }
        },
        {
  "demo": "true",
  "server": {
    "id": "2643743",
    "name": "London",
    "path": "2635167/6269131/2643743",
    "latitude": "51.51",
    "longitude": "-0.13",
    "p": "7556900",
    "elevation": "25",
    "country_name": "United Kingdom",
    "e_digest": "9663e929e368fb4f64e43460267de3b1_01:00",
    "e_time_zone": "01:00",
    "season_map": "01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked",
    "feature_code": "PPLC",
    "icao_id": "EGRB",
    "landscapes": {
        "l": [
        {
            "id": "1717",
                "v": "2",
            "name": "Shard and Bridge Tower",
            "geoname_id": "2643743"
        },
        {
            "id": "558",
                "geoname_id": "2643743",
            "v": "3",
            "name": "Parliament"
        },
        {
            "name": "Saint Paul Cathedral",
                "v": "3",
            "geoname_id": "2643743",
            "id": "504"
        },
        {
            "geoname_id": "2643743",
                "v": "2",
            "name": "Ayuntamiento",
            "id": "1852"
        },
        {
            "id": "506",
                "geoname_id": "2643743",
            "name": "Tower Bridge",
            "v": "3"
        },
        {
            "id": "505",
                "geoname_id": "2643743",
            "v": "2",
            "name": "Tower"
        },
        {
            "v": "2",
                "name": "London skyline",
            "geoname_id": "2643743",
            "id": "502"
        },
        {
            "geoname_id": "2643743",
                "name": "Buckingham Palace",
            "v": "2",
            "id": "501"
        },
        {
            "id": "1851",
                "name": "North Bank",
            "v": "2",
            "geoname_id": "2643743"
        },
        {
            "name": "The Shard 2",
                "geoname_id": "2643743",
            "id": "2223"
        }
]
    }
    }
    }
]
       }"""
		)

		// The cast throws if the "location" key is missing or is not an array.
		val array = JsonHelper.getJsonArray(json.toJsonObject(), "location") as JsonArray
		for (e in array) {
			val info = LocationInfo(null)
			info.readJson(e)
			ids.add(info.getId())
			LocationStore.add(info)
		}
		locationManager.addIds(ids, false)
	}

	/**
	 * Creates cities, assigns them to the locations that need them and puts missing cities
	 * and locations in the store.
	 */
	private fun loadCityInfos(cities: HashMap<String, LocationInfo>) {
		// The platform thread controller checks the calling thread before any store changes; the
		// same controller is given to every location and city handled below.
		Platform.threadController.checkThread()
		// Iterates and looks up cities in a copy of the loaded map rather than in the caller's
		// map.
		val cities2 = cities.asIterable().associate { it.key to it.value }
		for ((locationId, location) in cities2) {
			location.threadController = Platform.threadController
			val locationServerInfo = location.getServer()
			// check if location requires city info
			if (locationServerInfo.isDistrict()) {
				val cityId = IdUtils.normalize(locationServerInfo.getCityId())
				// is city present in store?
				var city = LocationStore.findById(cityId)
				if (city != null) {
					city.threadController = Platform.threadController
				}

				// no - create city
				if (city == null) {
					// Falls back to the loaded map, where cities arrive as ordinary entries. A
					// city added here is skipped by the findById check below when its own turn
					// comes; a city that came earlier is already found in the store.
					city = cities2[cityId]
					if (city != null) {
						LocationStore.add(city)
					} else {
						// The crash report carries both the district id and the city id it could
						// not resolve.
						val error = IllegalStateException("cityInfo missing")
						Crashlytics.setStringKey("id", locationId)
						Crashlytics.setStringKey("cityId", cityId)
						Crashlytics.recordException(error)
						// A location whose city is missing is skipped; locations later in the map
						// are still linked and stored.
						continue
					}
				}
				location.setParent(city)
			}
			// Stops a location from being added twice when it was already stored as another
			// location's city.
			if (LocationStore.findById(locationId) == null) {
				LocationStore.add(location)
			}
		}
	}

	/**
	 * Ensures the built-in Oxford location "gn:2640729" is in the store; does nothing if the
	 * database already supplied it.
	 */
	private fun addOxfordLocation() {
		var location = LocationStore.findById("gn:2640729")
		if (location != null) {
			return
		}
		val json = JsonHelper.parseElement("""        {
            "landscape": "com.yowindow.village",
		    "server": {
                "id": "gn:2640729",
                "name": "Oxford",
                "path": "2635167/6269131/2640729",
                "latitude": "51.75",
                "longitude": "-1.26",
                "e_time_zone": "01:00",
                "season_map": "02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter",
                "icao": "EGTK",
                "e_digest": "c2f98733a6e2bbcce98286a1694b0d47_01:00"
            }
        }""").toJsonObject()
		location = LocationInfo(null)
		if (!location.readJson(json)) {
			// The embedded JSON is expected to parse, so a failed readJson stops loading with an
			// exception.
			throw RuntimeException("oxford data are broken")
		}
		LocationStore.add(location)
	}

	/**
	 * Db load finish event handler.
	 */
	private fun onDbLoadFinish(event: TaskEvent) {
		// The cast relies on this handler being registered only on the DbLoadTask created in
		// doInit.
		val task = event.task as DbLoadTask
		// Paired with finishLoad below; every store change in this handler happens between the two
		// calls.
		locationManager.beginLoad()

		// load cities
		LocationStore.clear()
		loadCityInfos(task.cities)

		// load properties
		val settings = task.settings
		settings?.let {
			locationManager.settings.readJson(it)
		}

		// Computed before Oxford is added, so Oxford alone never suppresses the demo set. With an
		// empty database this is true, and Oxford plus the six demo locations are added; with one
		// saved location only Oxford is added if it is missing.
		needsDefaults = LocationStore.getLocations().isEmpty()
		// Clears the loading flag set in doInit before the built-in locations are added.
		LocationStore.setLoading(false)

		addOxfordLocation()
		if (needsDefaults) {
			addDefaultLocations2()
		}

		// With no stored settings row, as on a first run, geolocation is turned on.
		if (settings == null) {
			locationManager.isGeoLocationEnabled = true
		}

		locationManager.settings.setLoaded(true)
		locationManager.finishLoad()

		// If the settings task queue is still running, it is added as a child so this composite
		// task also covers that work.
		val currentTask = locationManager.settings.taskQueue
		if (currentTask.isRunning) {
			this.add(ChildTask(currentTask))
		}
	}

	override fun doAfterFinish() {
		super.doAfterFinish()
		// Drops the manager's reference set in doInit.
		locationManager.setLoadTask(null)
	}

	/**
	 * Task finished callback.
	 */
	override fun doFinish(e: TaskEvent) {
		p("LocationManagerLoadTask.doFinish()")
	}

	override fun doInit() {
		p("LocationManagerLoadTask.doInit()")
		// The loading flag and the manager's reference are set before the database child task is
		// added.
		LocationStore.setLoading(true)
		locationManager.setLoadTask(this)

		val task = DbLoadTask()
		// The callback is registered before the child is added, so the finish event is not missed.
		task.setOnFinishCallbackFun(this::onDbLoadFinish)
		this.add(task)
	}

	/**
	 * Loads properties and locations from the database.
	 */
	class DbLoadTask : ScopedTask(Platform.taskController) {
		var settings: JsonObject? = null
			private set
		val cities = HashMap<String, LocationInfo>()

		override fun doAfterFinish() {
			super.doAfterFinish()
			settings = null
			cities.clear()
		}

		override fun doRun() {
			val db = OptionsStore.INSTANCE.options

			try {
				// The rollback handler reports the failure and ends this task with an error.
				db.transaction(false) {
					afterRollback {
						Crashlytics.recordException(IllegalStateException("jsonMap transaction error, LocationManager properties were not loaded."))
						errorFinish(RsError("error", "Error"))
					}
					afterCommit {
					}
					try {
						val jsonMap = db.jsonMapQueries.getJsonMap("location")
							.executeAsOneOrNull()
						if (jsonMap?.json != null) {
							// Left null when there is no "location" row or its json is null; the
							// parent then enables geolocation.
							settings = JsonHelper.parseJsonObject(jsonMap.json!!)
						}

						// load or create location infos
						val locations = db.locationQueries.getAllLocations().executeAsList()
						for (v in locations) {
							// Rows that fromJson cannot read are skipped; rows are keyed by their
							// locationId, so a repeated id keeps the last row.
							val location = LocationInfo.fromJson(v.json)
							if (location != null) {
								cities[v.locationId] = location
							}
						}
					} catch (e: Exception) {
						severe(e.stackTraceToString())
						// Rethrowing makes the transaction roll back, which runs the afterRollback
						// handler.
						throw e
					}
				}
			} catch (e: Exception) {
				// The exception is recorded and not propagated further out of doRun.
				Crashlytics.recordException(e)
			}
		}
	}
}
