/*
 * Drives the competitor-activity screen against the shared test server. Each test signs in, opens
 * the screen from the menu and waits for its lookup data, then fills fields by clicking them and
 * picking entries from list dialogs. Results are checked by reading back the records and uploads
 * the server holds for user 101. The history screen is then opened through the menu and its rows
 * are read.
 */
package com.lorriro.tez.screen.ui.general

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.lorriro.tez.R
import com.lorriro.tez.ServerTest
import com.lorriro.tez.screen.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CompetitorTest : ServerTest() {

    /**
     * Signing in comes first so the screen opens for a signed-in user. The pick calls below choose
     * entries by position, so they run only after waitForLookUp returns.
     */
    private fun competitorScreen(): MainActivity {
        signIn()
        return openFromMenu(R.string.menu_competitor).also { waitForLookUp(it) }
    }

    /**
     * Clicking the field opens its picker dialog, and the entry at the zero-based index is then
     * chosen from that dialog.
     */
    private fun MainActivity.pick(field: Int, index: Int) {
        findViewById<View>(field).performClick()
        pickDialogItem(index)
    }

    private fun MainActivity.error(wrapper: Int) = findViewById<TextInputLayout>(wrapper).error

    @Test
    fun reportWithAPhotoIsSentAndListedInTheHistory() {
        val activity = competitorScreen()
        // A product picked for another competitor doesn't stay.
        activity.pick(R.id.competitorName, 1)
        activity.pick(R.id.product, 0)
        // Going back to competitor entry 0 must clear the product chosen under entry 1, and the
        // next assertion checks that the product field is empty.
        activity.pick(R.id.competitorName, 0)
        assertEquals("", activity.findViewById<TextView>(R.id.product).text.toString())
        activity.pick(R.id.product, 1)
        activity.pick(R.id.activityType, 2)
        activity.findViewById<EditText>(R.id.description).setText("Ten percent off till Sunday")
        activity.findViewById<View>(R.id.bgPhotoHolder).performClick()
        // The 200,000 bytes picked here come back in the upload assertion, paired with the field
        // name "file".
        pickFile(activity, 200_000)
        activity.findViewById<View>(R.id.actionSubmit).performClick()

        waitFor { latestDialogText() == "Competitor activity submitted" }
        val report = server.records(101, "competitor").single()
        assertEquals("Window AC", report["division_name"].asString)
        assertEquals(listOf("file" to 200_000), server.uploads.map { it.field to it.size })

        pickMenu(activity, R.string.menu_competitor_history)
        waitFor { rows(activity.findViewById(R.id.orderCustomerList)).isNotEmpty() }
        val row = rows(activity.findViewById(R.id.orderCustomerList)).single()
        assertEquals("Coolwave", row.findViewById<TextView>(R.id.name).text)
        assertEquals("Flash sale/Price drop", row.findViewById<TextView>(R.id.activityType).text)
    }

    @Test
    fun missingFieldsAndFilesOverThreeMegabytesAreRefused() {
        val activity = competitorScreen()
        val required = activity.getString(R.string.error_required)
        // An empty form is refused with the required-field error on the competitor field, and the
        // last assertion confirms nothing is stored.
        activity.findViewById<View>(R.id.actionSubmit).performClick()
        assertEquals(required, activity.error(R.id.competitorWrapper))

        // "Others" asks for the brand.
        activity.pick(R.id.competitorName, 2)
        activity.findViewById<View>(R.id.actionSubmit).performClick()
        assertEquals(required, activity.error(R.id.brandNameWrapper))

        activity.findViewById<View>(R.id.bgPhotoHolder).performClick()
        // 4L shl 20 is 4,194,304 bytes, which is above three megabytes. The photo picker and the
        // video picker both refuse a file of that size with the size-error dialog, and the video
        // label stays empty.
        pickFile(activity, 4L shl 20)
        assertEquals(activity.getString(R.string.error_file_size), latestDialogText())
        activity.findViewById<View>(R.id.uploadVideoText).performClick()
        pickFile(activity, 4L shl 20)
        assertEquals(activity.getString(R.string.error_file_size), latestDialogText())
        assertEquals("", activity.findViewById<TextView>(R.id.uploadVideoText).text.toString())
        assertTrue(server.records(101, "competitor").isEmpty())
    }
}
