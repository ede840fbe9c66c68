/*
 * Keeps loaded typefaces in a process-wide map so each font is read from resources once.
 */
package com.lorriro.tez.util

import android.content.Context
import android.graphics.Typeface
import androidx.annotation.FontRes
import androidx.core.content.res.ResourcesCompat

/**
 * Loads each font resource once and hands the same Typeface to every view after that.
 */
object FontCache {
    private val cache = HashMap<String, Typeface?>()

    /**
     * The map is keyed by name, not by resource id, so two ids under one name share whichever
     * loaded first. getOrPut runs the load again when the stored value is null.
     */
    fun getTypeface(name: String, @FontRes fontRes: Int, context: Context): Typeface? =
        cache.getOrPut(name) { ResourcesCompat.getFont(context, fontRes) }
}
