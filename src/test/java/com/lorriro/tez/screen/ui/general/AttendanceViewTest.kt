/*
 * Seeds a check-in and an approved leave on the test server, then opens the attendance calendar
 * from the menu. The test lays the calendar out by hand and finds today's cell on the month page
 * in view. It taps that cell and checks the day's location, place and leave status. It also checks
 * that the wrong-date link starts RegularizationActivity.
 */
package com.lorriro.tez.screen.ui.general

import android.view.View
import android.view.ViewGroup
import android.support.v4.view.ViewPager
import android.widget.CheckedTextView
import com.google.gson.JsonObject
import com.lorriro.tez.R
import com.lorriro.tez.ServerTest
import com.lorriro.tez.screen.activity.general.RegularizationActivity
import com.lorriro.tez.util.PrefHelper
import com.prolificinteractive.materialcalendarview.CalendarDay
import kotlinx.android.synthetic.main.attendance_view_fragment.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

class AttendanceViewTest : ServerTest() {

    /**
     * Walks the view tree depth first and collects every CheckedTextView, which is how the
     * calendar's day cells are reached.
     */
    private fun cells(view: View): List<CheckedTextView> = when (view) {
        is CheckedTextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { cells(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Today's cell on the month page in view, as the user taps it. */
    private fun todayCell(calendar: ViewGroup): View? {
        // first() throws if the calendar has no ViewPager child.
        val pager = (0 until calendar.childCount).map { calendar.getChildAt(it) }.first { it is ViewPager } as ViewPager
        // The page in view is the one whose left edge equals the pager's scroll offset;
        // neighbouring month pages sit beside it.
        val page = (0 until pager.childCount).map { pager.getChildAt(it) }.firstOrNull { it.left == pager.scrollX }
        return page?.let { cells(it) }?.firstOrNull {
            // Only visible cells count, because a hidden cell can carry the same day number.
            it.visibility == View.VISIBLE && it.text.toString() == CalendarDay.today().day.toString()
        }
    }

    @Test
    fun calendarShowsTodaysCheckInAndLeadsToRegularization() {
        signIn()
        checkInToday()
        // An approved leave from yesterday to tomorrow covers today too.
        server.records(101, "leave").add(JsonObject().apply {
            addProperty("date", "${LocalDate.now().minusDays(1)}"); addProperty("to_date", "${LocalDate.now().plusDays(1)}")
            addProperty("type", "Leave"); addProperty("status", "Approved"); addProperty("option_type", "Casual leave")
            addProperty("reason", "Wedding"); addProperty("session_from", 0.0); addProperty("session_to", 1.0)
        })
        val activity = openFromMenu(R.string.menu_attendance)
        // Waiting for the attendance record and the token flag as well as the view means the tap
        // reads loaded data.
        waitFor { activity.calendarView != null && server.records(101, "attendance").isNotEmpty() && PrefHelper.isTokenUpdated(app) }
        // Measuring and laying out give the calendar and its pager real sizes and positions, which
        // todayCell needs to pick the page.
        activity.calendarView.measure(0, 0)
        activity.calendarView.layout(0, 0, 1080, 1200)
        waitFor { todayCell(activity.calendarView) != null }

        todayCell(activity.calendarView)!!.performClick()
        assertTrue(activity.selectedDayLocation.text.isNotEmpty())
        assertEquals("MG Road, Bengaluru", activity.selectedDayLoc.text.toString())
        // The status comes from the seeded leave, whose range covers today.
        assertEquals("Approved", activity.selectedDayLeaveStatus.text.toString())

        activity.reportInWrongDate.performClick()
        assertEquals(RegularizationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
