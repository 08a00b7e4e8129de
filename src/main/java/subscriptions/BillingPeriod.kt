/*
 * The billing terms a plan can have: monthly, yearly or lifetime.
 */
package subscriptions

enum class BillingPeriod {
    MONTH, YEAR, LIFETIME
}
