package event

/** A view model's request that its screen open another screen, told by [code]. */
class CardLaunchEvent(val code: Int)
