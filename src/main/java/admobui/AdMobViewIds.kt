package admobui

import adviews.R

/** The ids of the asset views in the AdMob native ad layout. */
object AdMobViewIds {
    val advertiser = R.id.ad_advertiser
    val attribution = R.id.ad_attribution
    val body = R.id.ad_body
    val callToAction = R.id.ad_call_to_action
    val headline = R.id.ad_headline
    val icon = R.id.ad_icon
    val media = R.id.ad_media
    val price = R.id.ad_price
    val starRating = R.id.ad_stars
}
