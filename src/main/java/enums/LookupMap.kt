package enums

/** The constants of an enum by name. */
class LookupMap(values: Array<out Enum<*>>) {
    private val byName: Map<String, Enum<*>> = values.associateBy { it.name }
}
