package oc

import billing.BillingService
import billing.GoogleBillingManager
import r8.AndroidBillingService

/** Makes the billing service of the store the app was installed from: Google Play's client. */
class BillingServiceFactory {
    fun createBillingService(): BillingService = AndroidBillingService(GoogleBillingManager())
}
