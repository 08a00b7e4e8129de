package yandexui

import adviews.R

/** The ids of the asset views in the Yandex native ad layout. */
object YandexViewIds {
    val age = R.id.yandex_age
    val body = R.id.yandex_body
    val callToAction = R.id.yandex_call_to_action
    val domain = R.id.yandex_domain
    val favicon = R.id.yandex_favicon
    val feedback = R.id.yandex_feedback
    val icon = R.id.yandex_icon
    val media = R.id.yandex_media
    val price = R.id.yandex_price
    val rating = R.id.yandex_rating
    val reviewCount = R.id.yandex_review_count
    val sponsored = R.id.yandex_sponsored
    val title = R.id.yandex_title
    val warning = R.id.yandex_warning
}
