/*
 * Tests the regularization form on Robolectric. A signed-in user applies a present-day entry from
 * two days back with its sessions, and the server stores it as a regularization record. The
 * week-off and holiday types show their own fields and refuse a missing date, or an end date
 * before the start, without storing anything.
 */
package com.lorriro.tez.screen.ui.general

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.lorriro.tez.R
import com.lorriro.tez.ServerTest
import com.lorriro.tez.screen.activity.general.RegularizationActivity
import kotlinx.android.synthetic.main.apply_regularization.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class RegularizationTest : ServerTest() {

    /**
     * Matches the dd-MM-yyyy text that the date fields take; the stored record's date comes back
     * as ISO yyyy-MM-dd, as the assertion below compares.
     */
    private val field = DateTimeFormatter.ofPattern("dd-MM-yyyy")

    private fun regularizationScreen(): RegularizationActivity {
        signIn()
        return Robolectric.buildActivity(RegularizationActivity::class.java).setup().get()
    }

    /** Picks a type from the type list, as the user does. */
    private fun RegularizationActivity.chooseType(type: Int) {
        typeOfReg.performClick()
        // Matches the dialog's entries against the type's string, so first() throws if that label
        // is absent.
        val types = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        (0 until types.adapter.count).first { types.adapter.getItem(it) == getString(type) }
            .let { types.performItemClick(null, it, 0) }
    }

    @Test
    fun presentDayIsAppliedWithItsSessions() {
        val activity = regularizationScreen()
        activity.chooseType(R.string.regular_type_present)
        val day = LocalDate.now().minusDays(2).format(field)
        activity.fromDate.setText(day)
        activity.toDate.setText(day)
        activity.sessionFrom.setText("0.00")
        activity.sessionTo.setText("1.00")
        activity.description.setText("Forgot to check in")
        activity.actionSubmit.performClick()

        waitFor { activity.isFinishing }
        val record = server.records(101, "leave").single()
        assertEquals("Regularization", record["type"].asString)
        assertEquals(activity.getString(R.string.regular_type_present), record["option_type"].asString)
        // For a day two days back, the dd-MM-yyyy form entry is stored as the yyyy-MM-dd date of
        // LocalDate.toString().
        assertEquals(LocalDate.now().minusDays(2).toString(), record["date"].asString)
    }

    @Test
    fun eachTypeAsksForItsOwnFields() {
        val activity = regularizationScreen()
        activity.chooseType(R.string.regular_type_week_off)
        // Week off shows the third date field and hides the time fields.
        assertEquals(View.VISIBLE, activity.dateWrapper3.visibility)
        assertEquals(View.GONE, activity.timeWrapper.visibility)
        activity.actionSubmit.performClick()
        // Submitting without that date marks it as required.
        assertEquals(activity.getString(R.string.error_required), activity.dateWrapper3.error)

        activity.chooseType(R.string.regular_type_holiday)
        assertEquals(View.GONE, activity.dateWrapper3.visibility)
        activity.description.setText("Festival")
        activity.fromDate.setText(LocalDate.now().minusDays(1).format(field))
        // The end date falls two days before the start, so submit shows the start-date validation
        // toast.
        activity.toDate.setText(LocalDate.now().minusDays(3).format(field))
        activity.actionSubmit.performClick()
        assertEquals(activity.getString(R.string.error_startdate_validation), ShadowToast.getTextOfLatestToast())
        idle()
        // After idle() the server holds no leave record, so neither refused submit reached it.
        assertTrue(server.records(101, "leave").isEmpty())
    }
}
