/*
 * Builds a context whose configuration uses the given language code, for wrapping around a base
 * context.
 */
package com.lorriro.tez.util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Gives a context whose resources follow the language the user chose.
 */
object LocaleHelper {
    fun wrap(context: Context, languageCode: String): Context {
        val locale = Locale(languageCode)
        // This also changes the JVM default locale, so number and date formatting elsewhere in the
        // process follow the chosen language.
        Locale.setDefault(locale)
        // Works on a copy, so the source context's own configuration is left unchanged.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }
}
