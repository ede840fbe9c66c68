/*
 * Fixed store, social and device-type values shared as compile-time constants.
 */
package com.lorriro.tez.util

object ConfigConstants {
    const val PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.kp.fetch"
    const val SOCIAL_FACEBOOK_URL = "https://www.facebook.com/"
    const val SOCIAL_INSTAGRAM_URL = "https://www.instagram.com/"
    const val SOCIAL_TWITTER_URL = "https://www.twitter.com/"

    const val DEVICE_TYPE_CODE = 2
}
