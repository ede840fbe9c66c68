/*
 * Tests the beat plan screens: today's area from home, the month plan calendar, the plan list,
 * making next month's plan, re-sending a rejected day, and refused input. The helpers act like the
 * user. tap clicks a calendar day, started builds the activity the previous one launched for a
 * result, and pickLocations runs the location picker and hands its result back. Each test signs in
 * first and waits for plan data to appear before acting.
 */
package com.lorriro.tez.screen.ui.general

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.lorriro.tez.R
import com.lorriro.tez.ServerTest
import com.lorriro.tez.adapter.HomeMenuAdapter
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.CreateOrderRequest
import com.lorriro.tez.model.ProductListItem
import com.lorriro.tez.screen.activity.general.BeatPlanActivity
import com.lorriro.tez.screen.activity.general.EditBeatPlanActivity
import com.lorriro.tez.screen.activity.general.NewBeatPlanActivity
import com.lorriro.tez.screen.activity.general.PickCustomerActivity
import com.lorriro.tez.screen.activity.general.PickSalesLocationActivity
import com.lorriro.tez.screen.main.MainActivity
import com.lorriro.tez.screen.ui.general.beatplan.BeatPlanListDialog
import com.lorriro.tez.util.PrefHelper
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate

class BeatPlanTest : ServerTest() {

    /**
     * Read once per test instance; every day a test taps is derived from it.
     */
    private val today = LocalDate.now()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * A fixed large layout makes the list bind its rows, so findViewHolderForAdapterPosition finds
     * them; the 4000 height keeps every row in these tests on screen.
     */
    private fun Activity.list(id: Int) = findViewById<RecyclerView>(id).apply { measure(0, 0); layout(0, 0, 1080, 4000) }

    /** Taps a day of the calendar, as the user does. */
    private fun Activity.tap(day: LocalDate) {
        val calendar = findViewById<MaterialCalendarView>(R.id.calendarView)
        // The calendar's private click handler is called by reflection with selected set to true,
        // so the screen's listeners react as they would to a tap.
        MaterialCalendarView::class.java.getDeclaredMethod("onDateClicked", CalendarDay::class.java, Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }.invoke(calendar, CalendarDay.from(day.year, day.monthValue - 1, day.dayOfMonth), true)
        // Runs the work the listeners queued before the caller checks the screen.
        idle()
    }

    private fun <T : Activity> started(from: Activity, type: Class<T>): T {
        // Reading nextStartedActivityForResult consumes it, so each call sees the next launch; the
        // class is checked before the activity is built with that intent.
        val intent = shadowOf(from).nextStartedActivityForResult.intent
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The BeatPlanFragment of this month's plan, loaded, on its activity. */
    private fun beatPlanScreen(): BeatPlanActivity {
        signIn()
        val intent = Intent(app, BeatPlanActivity::class.java).putExtra("intent_extra_data", 1)
        return Robolectric.buildActivity(BeatPlanActivity::class.java, intent).setup().get()
            .also { activity -> waitFor { activity.text(R.id.todayLocation) == "Kothrud" } }
    }

    /**
     * In the sales location picker [from] opened: takes the chosen rows at [remove] off, searches,
     * adds the one place found, and is done; [from] gets the result.
     */
    private fun pickLocations(from: Activity, search: String, vararg remove: Int) {
        // peek leaves the launch in place for started on the next line; the request intent is kept
        // to route the result back later.
        val request = shadowOf(from).peekNextStartedActivityForResult().intent
        val pick = started(from, PickSalesLocationActivity::class.java)
        // The picker starts with four places listed, and the test waits for them before editing.
        waitFor { pick.list(R.id.locationList).adapter!!.itemCount == 4 }
        remove.forEach { pick.list(R.id.locationSelectedList).findViewHolderForAdapterPosition(it)!!.itemView.performClick() }
        pick.findViewById<EditText>(R.id.searchField).setText(search)
        // Advancing the main looper by 600 ms lets any search delayed by less than that run.
        shadowOf(pick.mainLooper).idleFor(Duration.ofMillis(600))
        waitFor { pick.list(R.id.locationList).adapter!!.itemCount == 1 }
        pick.list(R.id.locationList).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        pick.findViewById<View>(R.id.actionEnd).performClick()
        assertTrue(pick.isFinishing)
        // Robolectric does not pass results between activities by itself; receiveResult hands the
        // picker's result code and intent to the opener.
        shadowOf(from).receiveResult(request, shadowOf(pick).resultCode, shadowOf(pick).resultIntent)
    }

    @Test
    fun todayFromHomeShowsTheDaysAreaOrdersAndPlanActions() {
        signIn()
        // An order placed through the API client gives today's customer list its single entry.
        ApiServiceInterface.create(app).submitOrder(PrefHelper.getToken(app)!!.accessToken,
            CreateOrderRequest(101, 1002, 18.52, 73.85, listOf(ProductListItem(22, 1, 2201)))).blockingFirst()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { main.findViewById<View?>(R.id.actionToday) != null }
        main.findViewById<View>(R.id.actionToday).performClick()
        waitFor { main.findViewById<RecyclerView?>(R.id.customerList)?.adapter?.itemCount == 1 }

        assertEquals("Kothrud", main.text(R.id.todayLocation))
        assertEquals("Kulkarni Hardware", main.list(R.id.customerList).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.title).text)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.actionEnd).visibility)
        main.findViewById<View>(R.id.actionStart).performClick()
        // The plan actions dialog is expected to list three day rows.
        assertEquals(3, (ShadowDialog.getLatestDialog() as BeatPlanListDialog).findViewById<LinearLayout>(R.id.dayList).childCount)
    }

    @Test
    fun customersArePickedOnlyOnTodaysApprovedAreaAndASubmittedMonthTakesNoNewPlan() {
        val activity = beatPlanScreen()
        val pickCustomer = activity.findViewById<FloatingActionButton>(R.id.pickCustomer)
        // isOrWillBeShown also accepts a button still animating in.
        assertTrue(pickCustomer.isOrWillBeShown)
        pickCustomer.performClick()
        assertEquals(PickCustomerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Tomorrow is rejected in the seeded plan, so customer picking is hidden and the reason is
        // shown.
        activity.tap(today.plusDays(1))
        assertTrue(pickCustomer.isOrWillBeHidden)
        assertEquals("Rejected: Hadapsar was covered last week", activity.text(R.id.rejectedReason))

        activity.tap(today)
        activity.findViewById<View>(R.id.actionAddNewPlan).performClick()
        // This month's plan is already submitted, so adding a plan only shows a toast; the null
        // check confirms that nothing was started.
        assertEquals(activity.getString(R.string.info_beat_plan_submitted, activity.text(R.id.monthText)), ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun planListOpensThePickedPlan() {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (main.findViewById<RecyclerView>(R.id.menuList).adapter as HomeMenuAdapter).setSelectedItem(R.string.menu_beat_plan_list)
        waitFor { main.findViewById<RecyclerView?>(R.id.orderCustomerList)?.adapter?.itemCount == 2 }

        main.list(R.id.orderCustomerList).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val plan = started(main, BeatPlanActivity::class.java)
        val month = today.withDayOfMonth(1).plusMonths(1)
        // The plan's month is passed as the ISO string of its first day.
        assertEquals("$month", plan.intent.getStringExtra("intent_extra_key_1"))
        waitFor { plan.text(R.id.monthText) == month.month.getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.getDefault()) }
        // The calendar's month is zero-based, hence the minus one.
        assertEquals(month.monthValue - 1, plan.findViewById<MaterialCalendarView>(R.id.calendarView).currentDate.month)
    }

    @Test
    fun nextMonthsPlanIsMadeDayByDayAndSubmitted() {
        signIn()
        val plans = openFromMenu(R.string.menu_beat_plan).also { main -> waitFor { main.text(R.id.todayLocation) == "Kothrud" } }
        val day = today.withDayOfMonth(1).plusMonths(1)
        plans.tap(day)
        plans.findViewById<View>(R.id.actionAddNewPlan).performClick()
        val activity = started(plans, NewBeatPlanActivity::class.java)
        waitFor { activity.text(R.id.planStartDate) == "$day" }

        activity.tap(day)
        activity.findViewById<View>(R.id.selectedDayLocation).performClick()
        // No rows are removed; one searched place is added.
        pickLocations(activity, "ban")
        assertEquals("Baner", activity.text(R.id.selectedDayLocation))

        activity.findViewById<View>(R.id.actionSubmit).performClick()
        assertEquals(activity.getString(R.string.warning_beat_plan_confirm), latestDialogText())
        // Confirming the warning sends the plan, and the activity finishes afterwards.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitFor { activity.isFinishing }
        // The new plan is stored under plan_id 2, with a single area entry for the picked day.
        val area = server.records(101, "beat_plans").first { it["plan_id"].asInt == 2 }.getAsJsonArray("area").single().asJsonObject
        assertEquals(listOf("$day", "Baner", "0"), listOf("date", "location_name", "status").map { area[it].asString })
    }

    @Test
    fun aRejectedDayGetsNewLocationsAndIsSentAgain() {
        signIn()
        val intent = Intent(app, EditBeatPlanActivity::class.java).putExtra("intent_extra_data", 1)
        val activity = Robolectric.buildActivity(EditBeatPlanActivity::class.java, intent).setup().get()
        waitFor { activity.text(R.id.selectedDayLocation) == "Kothrud" }
        val day = today.plusDays(1)
        activity.tap(day)
        assertTrue(activity.findViewById<View>(R.id.editBeatPlan).isEnabled)

        activity.findViewById<View>(R.id.editBeatPlan).performClick()
        // Drops the first selected place and adds the searched one; the picker's result alone
        // sends the day again, as the toast shows.
        pickLocations(activity, "wak", 0)
        waitFor { ShadowToast.getTextOfLatestToast() == "Beat plan of $day sent for approval" }
        val area = server.records(101, "beat_plans").first().getAsJsonArray("area").map { it.asJsonObject }.filter { it["date"].asString == "$day" }
        // Only the new place remains for that day.
        assertEquals(listOf("Wakad" to 0), area.map { it["location_name"].asString to it["status"].asInt })
    }

    @Test
    fun pastDaysAndEmptyPlansOrPicksAreRefused() {
        signIn()
        val edit = Robolectric.buildActivity(EditBeatPlanActivity::class.java, Intent(app, EditBeatPlanActivity::class.java).putExtra("intent_extra_data", 1)).setup().get()
        waitFor { edit.text(R.id.selectedDayLocation) == "Kothrud" }
        // Yesterday is in the past, so sending it is refused.
        edit.tap(today.minusDays(1))
        edit.findViewById<View>(R.id.editBeatPlan).performClick()
        assertEquals(edit.getString(R.string.warning_past_date_plan_send), ShadowToast.getTextOfLatestToast())

        // A new plan with no day chosen cannot be submitted.
        val new = Robolectric.buildActivity(NewBeatPlanActivity::class.java, Intent(app, NewBeatPlanActivity::class.java).putExtra("intent_extra_data", 2)).setup().get()
        waitFor { new.text(R.id.planStartDate).isNotEmpty() }
        new.findViewById<View>(R.id.actionSubmit).performClick()
        assertEquals(new.getString(R.string.info_select_beat_plan), ShadowToast.getTextOfLatestToast())

        val pick = Robolectric.buildActivity(PickSalesLocationActivity::class.java,
            Intent(app, PickSalesLocationActivity::class.java).putParcelableArrayListExtra("intent_extra_key_1", arrayListOf())).setup().get()
        pick.findViewById<View>(R.id.actionEnd).performClick()
        assertEquals(pick.getString(R.string.info_choose_location), ShadowToast.getTextOfLatestToast())
        // The picker stays open after the refusal.
        assertFalse(pick.isFinishing)
    }
}
