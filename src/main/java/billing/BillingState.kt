package billing

import yo.lib.mp.model.YoModel

/** Whether a purchase is made but the subscription it brings is not yet applied. */
object BillingState {
    @JvmStatic
    fun isPending(): Boolean = YoModel.billingModel.isSubscriptionChangePending
}
