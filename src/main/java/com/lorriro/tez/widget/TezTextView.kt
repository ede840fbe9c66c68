/*
 * A text view that reads one integer from the CustomFont attribute when inflated from XML. It maps
 * that integer to a font resource and a name string, then takes the typeface from FontCache, so
 * views with the same style share one Typeface object.
 */
package com.lorriro.tez.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.lorriro.tez.R
import com.lorriro.tez.util.FontCache

/**
 * Text view whose Soleto typeface is chosen by the CustomFont attribute in XML, as in TezButton.
 */
class TezTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        // Views built in code have no attribute set and keep the default typeface.
        attrs?.let {
            context.obtainStyledAttributes(attrs, R.styleable.CustomFont).apply {
                // Reads index 0 of the CustomFont styleable; without the attribute it defaults to
                // 0, the light face. The typed array is recycled right after.
                withCustomFont(getInt(0, 0), context)
                recycle()
            }
        }
    }

    private fun withCustomFont(textStyle: Int, context: Context) {
        // Values 0 to 5 select light, regular, medium, bold, regular italic and medium italic. Any
        // other value falls back to thin.
        val (name, font) = when (textStyle) {
            0 -> R.string.soleto_light to R.font.soleto_light
            1 -> R.string.soleto_regular to R.font.soleto_regular
            2 -> R.string.soleto_medium to R.font.soleto_medium
            3 -> R.string.soleto_bold to R.font.soleto_bold
            4 -> R.string.soleto_regular_italic to R.font.soleto_regular_italic
            5 -> R.string.soleto_medium_italic to R.font.soleto_medium_italic
            else -> R.string.soleto_thin to R.font.soleto_thin
        }
        // The name string's value is the cache key, so each face is loaded once for all views.
        typeface = FontCache.getTypeface(context.getString(name), font, context)
    }
}
