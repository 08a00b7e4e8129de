package app.street.vehicle

/** The library symbols of the baby carriages. */
object CarriageType {
    @JvmField
    val variants = arrayOf("carriage1", "carriage2", "carriage3")
}
