package scenery

/** Switches of the scenery set from outside a landscape: the promo scene shows winter with [winter]. */
object SceneryFlags {
    @JvmField
    var winter = false
}
