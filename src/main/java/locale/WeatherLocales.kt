/*
 * Keeps a lazily built list of locale descriptions and loads one of them. loadLocale names the
 * locale by city name or code and posts unit and time-format setup to the thread controller. It
 * then starts a LocaleLoadTask whose finish callback makes the locale current in Localizer before
 * calling the caller's callback. findLocale maps a requested tag to a list entry. LocaleInfo
 * supplies per-shot city names and falls back to shared defaults.
 */
package locale

import geometry.Platform
import localization.LocaleLoadTask
import app.localization.Localizer
import rs.core.task.TaskEvent
import timeformat.TimeFormat
import timeformat.TimeFormatSettings
import units.UnitSystems
import java.util.Locale

object WeatherLocales {
	/**
	 * Built once, on the first getLocales call, with entries numbered from 1.
	 */
	private val localeList by lazy { createLocales() }

	@JvmStatic
	fun loadLocale(localeInfo: LocaleInfo, callback: () -> Unit) {
		// The city name wins over the code; if both are null, loading stops with an exception
		// before anything is posted.
		val locale = localeInfo.cityName
			?: localeInfo.code
			?: throw IllegalStateException("Required value was null.")
		val units = localeInfo.units ?: "metric"

		Platform.getThreadController().post {
			setupTimeFormat(units, localeInfo)
		}
		val task = LocaleLoadTask(locale)
		task.setOnFinishCallbackFun {
			runLocaleCallback(locale, callback, it)
		}
		task.start()
	}

	private fun setupTimeFormat(units: String, localeInfo: LocaleInfo) {
		UnitSystems.select(units)
		val templateArgs = TimeFormat.Companion
		var template = templateArgs.parse("H:mm:ss")
		// Only the exact code "en_us" gets the "h" hour pattern; every other code keeps "H".
		if (localeInfo.code == "en_us") {
			template = templateArgs.parse("h:mm:ss")
		}
		TimeFormatSettings.setTimeFormat(template ?: throw IllegalStateException("Required value was null."))
	}

	private fun runLocaleCallback(
		locale: String,
		callback: () -> Unit,
		task: TaskEvent,
	) {
		// The locale is set and applied before the callback runs, so the callback sees it in
		// effect.
		Localizer.setCurrentLocale(locale)
		Localizer.applyLocale(locale)
		callback()
	}

	/**
	 * Each entry overrides city names only for the shot ids it lists; the other ids fall back to
	 * the defaults.
	 */
	private fun buildLocales() = arrayListOf<LocaleInfo>().also { locales ->
		locales += LocaleInfo().apply {
			code = "ru"
			getCityNames()["1"] = "Екатеринбург"
			getCityNames()["airport"] = "Нью-Йорк"
			getCityNames()["seaside"] = "Бали"
			getCityNames()["5"] = "Токио"
			getCityNames()["6"] = "Прага"
			getCityNames()["americana"] = "Мансфилд"
			getCityNames()["8"] = "Инсбрук"
			getCityNames()["9"] = "Москва"
			getCountryNames()["9"] = "2532"
			getCityNames()["10"] = "Будапешт"
			getCityNames()["11"] = "Екатеринбург"
			getCityNames()["12"] = "Екатеринбург"
			getCityNames()["classic_summer"] = "Рязань"
			getCityNames()["classic_disaster"] = "Рязань"
			getCityNames()["village_summer"] = "Подмосковье"
			// Passed to UnitSystems.select when this locale is loaded.
			units = "russia"
		}
	}

	class LocaleInfo {
		@JvmField
		var code: String? = null
		@JvmField
		var cityName: String? = null
		@JvmField
		var units: String? = null
		/** The locale's number in [getLocales] order, from 1: the folder of its screenshots. */
		@JvmField
		var num = 0
		/** The photo landscape's size by shot id, where the locale asks for one. */
		val landscapeSizes: MutableMap<String, String> = mutableMapOf()

		private val cityNames: MutableMap<String, String> = mutableMapOf<String, String>()
		private val countryNames: MutableMap<String, String> = mutableMapOf<String, String>()

		/**
		 * Looks up the locale's own map first, then the defaults; an id found in neither throws.
		 * For the "ru" entry, "13" gives "Prague".
		 */
		fun getCityNameForShot(shotId: String): String {
			return cityNames[shotId] ?: defaultCityNames[shotId]
			?: throw IllegalStateException("Required value was null.")
		}

		/**
		 * Returns the live map, so writes through it change this locale.
		 */
		fun getCityNames(): MutableMap<String, String> {
			return cityNames
		}

		fun getCountryNames(): MutableMap<String, String> {
			return countryNames
		}

		companion object {
			private val defaultCityNames = mapOf(
				"1" to "Oxford",
				"2" to "Oxford",
				"airport" to "New York",
				"seaside" to "Bali",
				"5" to "Tokyo",
				"6" to "Prague",
				"americana" to "Mansfield",
				"8" to "Innsbruck",
				"9" to "New York",
				"10" to "Budapest",
				"11" to "Oxford",
				"12" to "Oxford",
				"13" to "Prague",
				"ocean_sunrise" to "Atlantic Ocean",
				"village_summer" to "Cambridge"
			)
		}
	}

	private fun createLocales(): ArrayList<LocaleInfo> =
		buildLocales().onEachIndexed { i, it -> it.num = i + 1 }

	fun findLocale(locale: String): LocaleInfo {
		// "en-US" becomes "en_us" to match the stored codes.
		val normalCode = locale.replace("-", "_").lowercase(Locale.ROOT)
		val cityName = Localizer.toLanguageCode(locale)
		var found: LocaleInfo? = null
		val all = getLocales()
		for (i in 0 until all.count()) {
			val candidate = all[i]
			// An exact code match returns at once. Otherwise the last entry whose city name, or
			// code, equals the language code is kept, and the first entry is the final fallback.
			if (candidate.code == normalCode) return candidate
			val candidateCity = candidate.cityName ?: candidate.code
			if (candidateCity == cityName) {
				found = candidate
			}
		}
		return found ?: all[0]
	}

	fun getLocales() = localeList
}
