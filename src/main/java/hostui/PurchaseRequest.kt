package hostui

/** Asks the view to open the purchase screen; [source] tells the purchase screen where it came from. */
class PurchaseRequest(@JvmField val source: Int)
