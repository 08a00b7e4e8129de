package yo.wallpaper

import org.junit.Rule
import yo.dev.StandInServerRule
import android.graphics.PixelFormat
import android.view.SurfaceView
import app.forecast.TaskFactory
import app.location.LocationInfoCache
import cache.WeatherRecord
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import oc.AppHost
import app.location.LocationInfoLoadTask
import app.location.LocationSpec
import rs.core.file.runToEnd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import server.standin.StandInServer
import yo.dev.idleUntil
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** The system starts the live wallpaper; its engine opens the home's landscape with its weather, follows a new landscape of the home and the home's move to another place with its weather, and sleeps while hidden. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class WallpaperFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theWallpaperShowsTheHomeLandscapeAndSleepsWhileHidden() {
        val service = Robolectric.buildService(Wallpaper::class.java).create().get()
        val engine = service.onCreateEngine() as Wallpaper.WallpaperEngine
        attachToHomeScreen(engine)
        val holder = SurfaceView(service).holder
        engine.onCreate(holder)
        engine.onSurfaceCreated(holder)
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920)
        engine.onVisibilityChanged(true)
        val nest = engine.landscapeView.host.landscapeController.nest
        val weather = engine.glModel.locationModel.weather
        assertTrue(idleUntil(60000) { AppHost.isLoadTaskFinished && nest.landscape.stage != null && weather.have })
        assertEquals(YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home"), nest.landscape.info!!.id)
        assertTrue(nest.isPlay)

        // A new download of the home's weather (the app's or a worker's) reaches the wallpaper.
        val record = TaskFactory.cache.find(TaskFactory.createRequest("#home", "current").cacheKey)!!
        val json = record.writeJson()
        val colder = JsonObject(json.getValue("weather").jsonObject + ("temperature" to JsonObject(mapOf("value" to JsonPrimitive(-40.0)))))
        TaskFactory.cache.put(WeatherRecord.fromJson(JsonObject(json + ("weather" to colder))))
        assertTrue(idleUntil { weather.temperature == -40f })

        // The home's landscape is set as the organizer sets it; the wallpaper opens it.
        val home = LocationInfoCache.getOrThrow(YoModel.locationManager.resolveId("#home")!!)
        home.setLandscapeId("com.yowindow.station")
        home.apply()
        assertTrue(idleUntil(60000) { nest.landscape.info?.id == "com.yowindow.station" && nest.landscape.contentTask?.isFinished != false })

        // The home moves to another place: the wallpaper, which shows "#home" wherever it is, opens that home's landscape.
        assertTrue(LocationInfoLoadTask(LocationSpec("gn:1000002")).runToEnd().isSuccess)
        YoModel.locationManager.setFixedHomeId("gn:1000002")
        YoModel.locationManager.apply()
        val moved = YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home")
        assertEquals("com.yowindow.village", moved)
        assertTrue(idleUntil(60000) { nest.landscape.info?.id == moved && nest.landscape.contentTask?.isFinished != false })
        // It shows the new home's weather, not the previous home's, within a minute: Paris, then Tokyo.
        fun showsHomeWeather() = TaskFactory.cache.find(TaskFactory.createRequest("#home", "current").cacheKey)?.weather?.temperature.let { it != null && it == weather.temperature }
        assertTrue(idleUntil(60000) { showsHomeWeather() })
        assertTrue(LocationInfoLoadTask(LocationSpec("gn:1850147")).runToEnd().isSuccess)
        YoModel.locationManager.setFixedHomeId("gn:1850147")
        YoModel.locationManager.apply()
        assertTrue(idleUntil(60000) { showsHomeWeather() })

        engine.onVisibilityChanged(false)
        assertTrue(idleUntil { !nest.isPlay })
        engine.onVisibilityChanged(true)
        assertTrue(idleUntil { nest.isPlay })
    }

    /** The system hands each engine its wrapper (the home screen's: no preview) before onCreate; a bare one stands for it. */
    private fun attachToHomeScreen(engine: Wallpaper.WallpaperEngine) {
        val unsafeClass = Class.forName("sun.misc.Unsafe")
        val unsafe = unsafeClass.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        val wrapperClass = Class.forName("android.service.wallpaper.WallpaperService\$IWallpaperEngineWrapper")
        val wrapper = unsafeClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, wrapperClass)
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper)
    }
}
