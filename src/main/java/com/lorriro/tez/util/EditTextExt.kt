/*
 * Small EditText helpers that turn the text-watcher and editor-action listeners into single
 * callbacks, check the text as an email address, and read empty text as null. Each function stands
 * alone, and none keeps any state beyond the listener it installs.
 */
package com.lorriro.tez.util

import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.inputmethod.EditorInfo
import android.widget.EditText

/**
 * Calls back with the field's text after every change.
 */
fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    // Adds a watcher rather than replacing one, so calling this twice on one field makes both
    // callbacks fire on every change.
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(editable: Editable?) {
            // Runs after the edit has been applied, so the callback sees the whole new text; a
            // null Editable would reach it as the string "null".
            afterTextChanged(editable.toString())
        }
    })
}

/**
 * Calls back when the keyboard's done action is pressed in this field.
 */
fun EditText.onActionDone(callback: () -> Unit) {
    // Sets the field's single editor-action listener, replacing any earlier one. Returning false
    // for other actions leaves them to the default handling.
    setOnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            callback()
            true
        } else false
    }
}

/**
 * The whole text must match the platform's email pattern, so empty text is never valid.
 */
fun EditText.isValidEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(text.toString()).matches()

/**
 * The field's text, or null when it is empty.
 */
fun EditText.nullOrValue(): String? = text?.toString()?.takeIf { it.isNotEmpty() }

/**
 * Gives Java callers a plain static nullOrValueOf(EditText) beside the extension.
 */
@JvmName("nullOrValueOf")
fun nullOrValue(editText: EditText): String? = editText.nullOrValue()
