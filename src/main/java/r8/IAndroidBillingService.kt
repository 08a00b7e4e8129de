package r8

/** A billing service backed by a store client on the device. */
interface IAndroidBillingService {
    /** Connects to the store and asks which purchases the user owns. */
    fun initialize(restore: Boolean)
}
