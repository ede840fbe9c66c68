package com.lorriro.tez.screen.ui.general

import android.view.View
import android.view.ViewGroup
import android.support.v4.view.ViewPager
import android.widget.CheckedTextView
import com.lorriro.tez.ServerTest
import com.lorriro.tez.screen.activity.general.RegularizationActivity
import com.lorriro.tez.screen.main.MainActivity
import com.lorriro.tez.util.PrefHelper
import com.prolificinteractive.materialcalendarview.CalendarDay
import kotlinx.android.synthetic.main.attendance_view_fragment.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AttendanceViewTest : ServerTest() {

    private fun cells(view: View): List<CheckedTextView> = when (view) {
        is CheckedTextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { cells(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Today's cell on the month page in view, as the user taps it. */
    private fun todayCell(calendar: ViewGroup): View? {
        val pager = (0 until calendar.childCount).map { calendar.getChildAt(it) }.first { it is ViewPager } as ViewPager
        val page = (0 until pager.childCount).map { pager.getChildAt(it) }.firstOrNull { it.left == pager.scrollX }
        return page?.let { cells(it) }?.firstOrNull {
            it.visibility == View.VISIBLE && it.text.toString() == CalendarDay.today().day.toString()
        }
    }

    @Test
    fun calendarShowsTodaysCheckInAndLeadsToRegularization() {
        signIn()
        checkInToday()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.onActionPerformed("ACTION_SHOW_ATTENDANCE")
        waitFor { activity.calendarView != null && server.records(101, "attendance").isNotEmpty() && PrefHelper.isTokenUpdated(app) }
        activity.calendarView.measure(0, 0)
        activity.calendarView.layout(0, 0, 1080, 1200)
        waitFor { todayCell(activity.calendarView) != null }

        todayCell(activity.calendarView)!!.performClick()
        assertTrue(activity.selectedDayLocation.text.isNotEmpty())
        assertEquals("MG Road, Bengaluru", activity.selectedDayLoc.text.toString())

        activity.reportInWrongDate.performClick()
        assertEquals(RegularizationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
