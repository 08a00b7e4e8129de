package units

import rs.core.event.EventSignal
import java.util.Locale

/** The unit systems and the one in use; onChange tells when another is selected. */
object UnitSystems {
    private val systems = listOf(
        UnitSystem("metric", null),
        UnitSystem("us", "us"),
        UnitSystem("russia", "russia"),
        UnitSystem("custom", null)
    )

    private var selected: UnitSystem = systems[0]

    @JvmField
    val onChange: EventSignal<Any?> = EventSignal()

    @JvmStatic
    fun findById(id: String): UnitSystem? = systems.firstOrNull { it.getId() == id }

    /** The system of the device's country: "us" in the USA, "russia" in Russia, else "metric". */
    @JvmStatic
    fun getDefaultId(): String = when (Locale.getDefault().country) {
        "US" -> "us"
        "RU" -> "russia"
        else -> "metric"
    }

    /** An unknown id throws. */
    @JvmStatic
    fun select(id: String) {
        val system = findById(id) ?: throw IllegalArgumentException("Unknown unit system, id=$id")
        if (system === selected) return
        selected = system
        onChange.dispatch(system)
    }

    @JvmStatic
    fun getSelected(): UnitSystem = selected

    @JvmStatic
    fun get(): UnitSystem = selected
}
