/*
 * Robolectric tests drive the leave form against the test server: sign in, build the activity,
 * wait for the balance, fill every field, submit, then check the stored leave record, the toast,
 * the dialog or the field error. leaveScreen must come first in each test because it signs in and
 * waits for the balance request to answer. fill rewrites all six fields each time, so a test
 * varies only dates and sessions.
 */
package com.lorriro.tez.screen.ui.general

import com.lorriro.tez.R
import com.lorriro.tez.ServerTest
import com.lorriro.tez.screen.activity.general.ApplyLeaveActivity
import kotlinx.android.synthetic.main.apply_leave_fragment.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class ApplyLeaveTest : ServerTest() {

    /**
     * Dates are typed as dd-MM-yyyy, while the stored record is compared with the ISO form from
     * LocalDate.toString.
     */
    private val field = DateTimeFormatter.ofPattern("dd-MM-yyyy")

    private fun leaveScreen(): ApplyLeaveActivity {
        signIn()
        // A non-empty balance shows the balance request has answered before any test reads it or
        // submits.
        return Robolectric.buildActivity(ApplyLeaveActivity::class.java).setup().get()
            .also { activity -> waitFor { activity.balanceLeave.text.isNotEmpty() } }
    }

    /**
     * Every field is overwritten, so a second call in one test replaces the earlier input; leave
     * type and description are fixed.
     */
    private fun ApplyLeaveActivity.fill(from: LocalDate, to: LocalDate, sessionFrom: String, sessionTo: String) {
        typeOfLeave.setText("Casual Leave")
        startDate.setText(from.format(field))
        endDate.setText(to.format(field))
        startTime.setText(sessionFrom)
        endTime.setText(sessionTo)
        description.setText("Family function")
    }

    @Test
    fun leaveAcrossAMonthEndIsApplied() {
        val activity = leaveScreen()
        assertEquals("Leave - Balance : 12.0", activity.balanceLeave.text.toString())
        // This gives the last day of the current month. For example, 15 March goes to 15 April,
        // then 1 April, then 31 March, so the two-day leave runs from 31 March into 1 April.
        val from = LocalDate.now().plusMonths(1).withDayOfMonth(1).minusDays(1)
        activity.fill(from, from.plusDays(1), "0.00", "1.00")
        activity.actionSubmit.performClick()

        // Success finishes the activity, so waiting for isFinishing puts the server check after
        // the request.
        waitFor { activity.isFinishing }
        // single() requires exactly one stored record for the two-day leave.
        val leave = server.records(101, "leave").single()
        assertEquals(from.toString(), leave["date"].asString)
        assertEquals("Pending", leave["status"].asString)
        assertEquals("Leave applied for 2 day(s)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun endBeforeStartOrSessionsOutOfOrderAreRefusedOnTheDevice() {
        val activity = leaveScreen()
        val day = LocalDate.now().plusDays(3)
        // The end date is a day before the start, so the date error is expected first.
        activity.fill(day, day.minusDays(1), "0.00", "1.00")
        activity.actionSubmit.performClick()
        assertEquals(activity.getString(R.string.error_startdate_validation), ShadowToast.getTextOfLatestToast())

        // On a single day, a start session of 0.50 after an end session of 0.00 is out of order.
        activity.fill(day, day, "0.50", "0.00")
        activity.actionSubmit.performClick()
        assertEquals(activity.getString(R.string.error_session_time), ShadowToast.getTextOfLatestToast())

        // Emptying the description and restoring a valid end session leaves only the
        // required-field error, which shows on the wrapper rather than as a toast.
        activity.description.setText("")
        activity.endTime.setText("1.00")
        activity.actionSubmit.performClick()
        assertEquals(activity.getString(R.string.error_required), activity.descriptionWrapper.error)
        // Idling lets queued work run, so a request sent anyway would show up in the empty check.
        idle()
        assertTrue(server.records(101, "leave").isEmpty())
    }

    @Test
    fun refusedLeaveClearsTheFormAndShowsWhy() {
        val activity = leaveScreen()
        val from = LocalDate.now().plusDays(10)
        // The range spans 21 days inclusive, more than the 12.0 balance, so the server refuses it.
        activity.fill(from, from.plusDays(20), "0.00", "1.00")
        activity.actionSubmit.performClick()

        waitFor { latestDialogText() != null }
        assertTrue(latestDialogText()!!.startsWith("Not enough leave balance"))
        // The emptied start date shows the form was reset after the refusal.
        assertEquals("", activity.startDate.text.toString())
    }
}
