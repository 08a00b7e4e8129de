package subscriptions

/** A page of the subscription screen's feature pager. */
data class PagerItem(val index: Int, val title: String, val text: String)
