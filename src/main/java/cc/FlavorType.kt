/*
 * Build flavors. AppComponents uses FREE as the default and monetized one.
 */
package cc

enum class FlavorType {
    FREE
}
