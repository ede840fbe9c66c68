/*
 * Wraps the app's default SharedPreferences in static helpers that store a login token, a user and
 * app settings as JSON strings, plus the chosen language code, a last URL and several boolean
 * flags, each under its own fixed key. Setters take already-serialized JSON, and getters parse it
 * back with Gson into Token, User or AppSettings, returning null when the key was never written.
 * Each call looks up the preferences afresh, so the helper itself holds no state.
 */
package com.lorriro.tez.util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.core.content.edit
import com.google.gson.Gson
import com.lorriro.tez.R
import com.lorriro.tez.data.response.Token
import com.lorriro.tez.data.response.User
import com.lorriro.tez.model.AppSettings

class PrefHelper {

    companion object {
        private const val TOKEN_RES = "token_res"
        private const val SELECTED_LANGUAGE = "selected_language"
        private const val USER = "user"
        private const val APP_SETTINGS = "app_settings"
        private const val FIRST_LAUNCH = "first_launch"
        private const val FCM_TOKEN_UPDATE_STATUS = "fcm_token_update_status"
        private const val LAST_URL_DEGREED = "LAST_URL_DEGREED"

        private const val ORDER_ID = "order_Id"

        const val ROLE_FFA = 1
        const val ROLE_DMA = 2
        const val ROLE_ISD = 3

        /**
         * Every method goes through this, so all keys share the package's one default preferences
         * file with anything else that writes there.
         */
        private fun defaultPrefs(context: Context): SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)

        /**
         * Stores the string exactly as given; nothing checks it here, so malformed JSON only fails
         * when getToken hands it to Gson.
         */
        fun setToken(context: Context, tokenResponse: String) {
            defaultPrefs(context).edit {
                putString(TOKEN_RES, tokenResponse)
            }
        }

        /**
         * Checking hasToken first makes an absent key yield null; the inner return exits with
         * Gson's parsed result directly.
         */
        fun getToken(context: Context): Token? {
            return if (hasToken(context)) {
                val jsonData = defaultPrefs(context).getString(TOKEN_RES, null)
                return Gson().fromJson(jsonData, Token::class.java)
            } else null
        }

        fun hasToken(context: Context): Boolean =
            defaultPrefs(context).contains(TOKEN_RES)

        fun setLanguageCode(context: Context, languageCode: String) {
            defaultPrefs(context).edit {
                putString(SELECTED_LANGUAGE, languageCode)
            }
        }

        /**
         * Falls back to "en" only when the key is absent; hasLanguageCode tells whether a code was
         * ever chosen.
         */
        fun getLanguageCode(context: Context): String? =
            defaultPrefs(context).getString(SELECTED_LANGUAGE, "en")

        /**
         * Any code other than "ar", including unknown ones, resolves to the English display name
         * from string resources.
         */
        fun getLanguage(context: Context): String? =
            when (getLanguageCode(context)) {
                "en" -> context.getString(R.string.english)
                "ar" -> context.getString(R.string.arabic)
                else -> context.getString(R.string.english)
            }

        fun hasLanguageCode(context: Context): Boolean =
            defaultPrefs(context).contains(SELECTED_LANGUAGE)

        /**
         * Expects User JSON, which getUser later parses with Gson.
         */
        fun setUser(context: Context, user: String) {
            defaultPrefs(context).edit {
                putString(USER, user)
            }
        }

        /**
         * Expects AppSettings JSON; getAppSetting checks this key directly, as there is no
         * matching has-method.
         */
        fun setAppSettings(context: Context, appSetting: String) {
            defaultPrefs(context).edit {
                putString(APP_SETTINGS, appSetting)
            }
        }

        fun hasUser(context: Context): Boolean =
            defaultPrefs(context).contains(USER)

        fun getUser(context: Context): User? {
            return if (hasUser(context)) {
                val jsonString = defaultPrefs(context).getString(USER, null)
                return Gson().fromJson(jsonString, User::class.java)
            } else null
        }

        fun getAppSetting(context: Context): AppSettings? {
            return if (defaultPrefs(context).contains(APP_SETTINGS)) {
                val jsonString = defaultPrefs(context).getString(APP_SETTINGS, null)
                return Gson().fromJson(jsonString, AppSettings::class.java)
            } else null
        }

        /**
         * Only an explicit false write ends first-launch state, since isFirstLaunch defaults to
         * true.
         */
        fun setFirstLaunch(context: Context, firstLaunch: Boolean) {
            defaultPrefs(context).edit {
                putBoolean(FIRST_LAUNCH, firstLaunch)
            }
        }

        fun setTokenUpdatedStatus(context: Context, isUpdated: Boolean) {
            defaultPrefs(context).edit {
                putBoolean(FCM_TOKEN_UPDATE_STATUS, isUpdated)
            }
        }

        /**
         * Reads false until setTokenUpdatedStatus(true) has been written.
         */
        fun isTokenUpdated(context: Context): Boolean =
            defaultPrefs(context).getBoolean(FCM_TOKEN_UPDATE_STATUS, false)

        fun isFirstLaunch(context: Context): Boolean =
            defaultPrefs(context).getBoolean(FIRST_LAUNCH, true)

        /**
         * Stores a boolean flag under ORDER_ID, read back by getOrderID with false as the default.
         */
        fun setOrderID(context: Context, isUpdated: Boolean) {
            defaultPrefs(context).edit {
                putBoolean(ORDER_ID, isUpdated)
            }
        }

        fun getOrderID(context: Context): Boolean =
            defaultPrefs(context).getBoolean(ORDER_ID, false)


        /**
         * Removes every key in the file, so afterwards isFirstLaunch is true again and
         * getLanguageCode returns "en".
         */
        fun clear(context: Context) {
            defaultPrefs(context).edit { clear() }
        }

        fun setLastUrlDegreed(context: Context, url: String) {
            defaultPrefs(context).edit {
                putString(LAST_URL_DEGREED, url)
            }
        }

        /**
         * Defaults to an empty string rather than null when nothing was stored.
         */
        fun getLastUrlDegreed(context: Context): String? =
            defaultPrefs(context).getString(LAST_URL_DEGREED, "")

    }


}
