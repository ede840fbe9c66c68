/*
 * TextInputEditText, the field placed inside a Material TextInputLayout, that sets a Soleto
 * typeface from the CustomFont styleable when inflated with attributes. The init block reads the
 * styleable's first attribute, defaulting to 0, recycles the TypedArray and hands the code to
 * withCustomFont, which looks up the face through FontCache. Without attributes, the inherited
 * typeface stays.
 */
package com.lorriro.tez.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText
import com.lorriro.tez.R
import com.lorriro.tez.util.FontCache

class TezTextInputEditText @JvmOverloads
/**
 * Defaulting defStyleAttr to editTextStyle keeps the platform edit-text styling for the shorter
 * constructors generated by JvmOverloads.
 */
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle) :
    TextInputEditText(
        context,
        attrs,
        defStyleAttr
    ) {
    /**
     * Sets Custom Font to the  Text View Object
     */
    init {
        // Fields created in code pass null attrs and skip the font lookup; an XML field without
        // the attribute reads 0 and gets the light face.
        attrs?.let {
            context.obtainStyledAttributes(attrs, R.styleable.CustomFont).apply {
                withCustomFont(getInt(0, 0), context)
                // The TypedArray must be recycled once the value is read and is not touched after
                // that.
                recycle()
            }
        }
    }


    // Codes 0 to 5 pick light, regular, medium, bold, regular italic and medium italic in that
    // order, and every other value, including negatives, gets thin.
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
