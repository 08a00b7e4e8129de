package yo.lib.mp.model

import rs.core.event.EventQueue

/** What the licence reads from billing: the user's subscription state. */
interface IBillingModel {
    var isUnlimitedSubscribed: Boolean
    var isUnlockedForPeople: Boolean
    var hasUserTriedIntroductorySubscription: Boolean
    var onSubscriptionChange: EventQueue
}
