// Stand-in for the Places SDK's AutocompleteActivity (com.google.android.libraries.places; only
// unusable 6.x versions are served), whose search asks Google's servers. This small screen lets
// the user type a place name (placed with Android's Geocoder where the device can) or take the
// place where the device is, and returns it. The app's manifest declares it.
package com.google.android.libraries.places.widget

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.DevicePlaces

/**
 * Shows no predictions as the user types, unlike the SDK's screen: the typed name is placed only
 * on Search or the keyboard's search action. It also adds a current-place button that the SDK's
 * screen does not have.
 */
class AutocompleteActivity : Activity() {

    private lateinit var query: EditText
    private lateinit var message: TextView
    private lateinit var fields: List<Place.Field>
    private var country: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog)
        super.onCreate(savedInstanceState)
        setTitle("Search a place")
        fields = intent.getStringArrayListExtra(Autocomplete.EXTRA_FIELDS).orEmpty().map { Place.Field.valueOf(it) }
        country = intent.getStringExtra(Autocomplete.EXTRA_COUNTRY)

        val padding = (16 * resources.displayMetrics.density).toInt()
        query = EditText(this).apply {
            hint = "Place name"
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setOnEditorActionListener { _, _, _ -> search(); true }
        }
        message = TextView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(query)
            addView(Button(this@AutocompleteActivity).apply {
                text = "Search"
                setOnClickListener { search() }
            })
            addView(Button(this@AutocompleteActivity).apply {
                text = "Use current place"
                setOnClickListener { useCurrentPlace() }
            })
            addView(message)
        })
    }

    /** Returns the typed place: placed by the Geocoder when it can, else by its name alone. */
    private fun search() {
        val name = query.text.toString().trim()
        if (name.isEmpty()) {
            message.text = "Type a place name"
            return
        }
        message.text = "Searching..."
        DevicePlaces.answer(true) {
            DevicePlaces.place(this, DevicePlaces.search(this, name, country), fields)
        }.addOnSuccessListener(this) { finishWith(it) }
                .addOnFailureListener(this) { finishWithError(it) }
    }

    /** Returns the place where the device is, or RESULT_ERROR when it has no location. */
    private fun useCurrentPlace() {
        val spot = try {
            DevicePlaces.currentSpot(this)
        } catch (e: ApiException) {
            finishWithError(e)
            return
        }
        message.text = "Finding your place..."
        DevicePlaces.answer(DevicePlaces.needsGeocoder(fields)) {
            DevicePlaces.place(this, spot, fields)
        }.addOnSuccessListener(this) { finishWith(it) }
                .addOnFailureListener(this) { finishWithError(it) }
    }

    private fun finishWith(place: Place) {
        setResult(RESULT_OK, Intent()
                .putExtra(Autocomplete.EXTRA_PLACE, place)
                .putExtra(Autocomplete.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS)))
        finish()
    }

    private fun finishWithError(error: Exception) {
        val status = if (error is ApiException) {
            @Suppress("DEPRECATION")
            Status(error.statusCode, error.statusMessage)
        } else {
            Status(CommonStatusCodes.ERROR, error.message)
        }
        setResult(RESULT_ERROR, Intent().putExtra(Autocomplete.EXTRA_STATUS, status))
        finish()
    }

    companion object {
        /** The result code of a failed search; [Autocomplete.getStatusFromIntent] tells why. */
        const val RESULT_ERROR = 2
    }
}
