package billinginfo

/** The phases of an offer in the order they are billed. */
interface PricingPhasesInfo {
    fun getPricingPhases(): List<PricingPhaseInfo>
}
