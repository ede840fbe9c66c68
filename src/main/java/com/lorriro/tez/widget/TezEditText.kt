/*
 * AppCompatEditText that applies a Soleto typeface chosen through the CustomFont styleable and
 * reports back key presses to an optional ActionCallback. The font is set once, in init, from the
 * XML attributes. setActionCallBack may be called at any time afterwards, and until it is, back
 * presses reach no listener. The callback fires from onKeyPreIme, so it sees the back key before
 * the soft keyboard handles it.
 */
package com.lorriro.tez.widget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText
import com.lorriro.tez.R
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.util.FontCache

class TezEditText @JvmOverloads
/**
 * Defaulting defStyleAttr to editTextStyle gives the platform edit-text styling to the one- and
 * two-argument constructors that JvmOverloads generates.
 */
constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) :
    AppCompatEditText(
        context, attrs, defStyleAttr
    ) {
    // This stays null until setActionCallBack is called; the safe call in onKeyPreIme then skips
    // notification.
    private var actionCallback: ActionCallback? = null
    /**
     * Sets Custom Font to the  Text View Object
     */

    init {
        attrs?.let {
            context.obtainStyledAttributes(attrs, R.styleable.CustomFont).apply {
                // Index 0 is the styleable's first attribute, and a missing value defaults to 0,
                // which is the light face.
                withCustomFont(getInt(0, 0), context)
                recycle()
            }
        }
    }

    fun setActionCallBack(actionCallback: ActionCallback) {
        this.actionCallback = actionCallback
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // The check does not filter by action, so both the down and the up event of one back
            // press reach the callback, each time with the string KEYCODE_BACK.
            this.actionCallback?.onActionPerformed("KEYCODE_BACK")
        }
        // The event then goes through the superclass dispatchKeyEvent, and its result becomes this
        // method's result.
        return super.dispatchKeyEvent(event)
    }

    // Codes 0 to 5 pick light, regular, medium, bold, regular italic and medium italic in that
    // order, and every other value gets thin, all looked up through FontCache by name string and
    // font resource.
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
