/*
 * MaterialButton that applies one of the Soleto typefaces when it is inflated from XML. During
 * construction, the init block reads the first attribute of the CustomFont styleable and passes
 * that integer to withCustomFont, which gets the matching typeface from FontCache and assigns it.
 * A button built in code without attributes keeps the theme's typeface.
 */
package com.lorriro.tez.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton
import com.lorriro.tez.R
import com.lorriro.tez.util.FontCache

class TezButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    MaterialButton(
        context,
        attrs,
        defStyleAttr
    ) {

    init {
        // attrs is null for buttons created in code, which skip the lookup. An XML button without
        // the attribute still reads the default 0 and gets the light face.
        attrs?.let {
            context.obtainStyledAttributes(attrs, R.styleable.CustomFont).apply {
                withCustomFont(getInt(0, 0), context)
                // The TypedArray is recycled right after the single read, because it is a pooled
                // object that must not be used after recycling.
                recycle()
            }
        }
    }

    /**
     * The codes map 0 to light, 1 to regular, 2 to medium, 3 to bold, 4 to regular italic and 5 to
     * medium italic. Any other value, including a negative one, falls back to thin. FontCache
     * receives both the font name string and the font resource id.
     */
    private fun withCustomFont(textStyle: Int, context: Context) {
        when (textStyle) {
            0 -> {
                typeface = FontCache.getTypeface(
                    context.getString(R.string.soleto_light),
                    R.font.soleto_light,
                    context
                )
            }
            1 -> {
                typeface = FontCache.getTypeface(
                    context.getString(R.string.soleto_regular),
                    R.font.soleto_regular,
                    context
                )
            }
            2 -> {
                typeface = FontCache.getTypeface(
                    context.getString(R.string.soleto_medium),
                    R.font.soleto_medium,
                    context
                )
            }
            3 -> {
                typeface = FontCache.getTypeface(
                    context.getString(R.string.soleto_bold),
                    R.font.soleto_bold,
                    context
                )
            }
            4 -> {
                typeface = FontCache.getTypeface(
                    context.getString(R.string.soleto_regular_italic),
                    R.font.soleto_regular_italic,
                    context
                )
            }
            5 -> {
                typeface = FontCache.getTypeface(
                    context.getString(R.string.soleto_medium_italic),
                    R.font.soleto_medium_italic,
                    context
                )
            }
            else -> {
                typeface = FontCache.getTypeface(
                    context.getString(R.string.soleto_thin),
                    R.font.soleto_thin,
                    context
                )
            }
        }
    }
}
