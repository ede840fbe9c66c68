/*
 * Checks the home dashboard for three roles, the default user FFA, the "9800000002" user and the
 * ISD store user, along with the profile screen. home() signs in and then builds MainActivity.
 * page() waits for the pager adapter, moves to a page and fetches its fragment, so values are read
 * only after the summary has arrived. Some tests edit server.seed before building the home, which
 * changes what the server answers in that test. Charts are read either from the HTML handed to a
 * WebView or from BarChart data entries.
 */
package com.lorriro.tez.screen.ui.general

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.github.mikephil.charting.charts.BarChart
import com.google.gson.JsonObject
import com.lorriro.tez.R
import com.lorriro.tez.ServerTest
import com.lorriro.tez.screen.activity.general.UserProfileActivity
import com.lorriro.tez.screen.main.MainActivity
import com.lorriro.tez.screen.ui.general.attendance.AttendanceViewFragment
import com.lorriro.tez.util.PrefHelper
import com.lorriro.tez.widget.gauge.GaugeSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Calendar

/** The home of each role from the main screen, the ISD home and the profile. */
class HomeTest : ServerTest() {

    /**
     * Sign-in runs before the activity is built, so MainActivity starts as that user.
     */
    private fun home(phone: String): MainActivity {
        signIn(phone)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    /** The dashboard page at [index] once the summary has arrived, with its view laid out. */
    private fun page(activity: MainActivity, index: Int): Fragment {
        waitFor { activity.findViewById<ViewPager>(R.id.homePager)?.adapter != null }
        val pager = activity.findViewById<ViewPager>(R.id.homePager)
        pager.currentItem = index
        idle()
        // instantiateItem is called with the page's position to get its fragment, and the wait
        // then holds until that fragment has a view.
        return (pager.adapter!!.instantiateItem(pager, index) as Fragment).also { waitFor { it.view != null } }
    }

    private fun text(fragment: Fragment, id: Int) = fragment.requireView().findViewById<TextView>(id).text.toString()

    /**
     * This is the HTML last handed to loadDataWithBaseURL, which the tests search for the chart's
     * data rows.
     */
    private fun chartPage(fragment: Fragment) = shadowOf(fragment.requireView().findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data

    @Test
    fun fieldSalesHomeShowsTargetAchievedAndMonthComparison() {
        val activity = home(FFA)
        val slide = page(activity, 0)
        // Collected 90000 against a target of 150000 gives 90000 / 150000 = 60 %.
        assertEquals("150000.0", text(slide, R.id.targetAmount))
        assertEquals("90000.0", text(slide, R.id.amountCollected))
        assertEquals("60 %", text(slide, R.id.progressText))
        assertEquals(2, activity.findViewById<ViewPager>(R.id.homePager).adapter!!.count)
        val analysis = chartPage(page(activity, 1))
        assertTrue(analysis.contains("[\"This month\", 90000], [\"Last month\", 120000]"))
    }

    @Test
    fun gaugeStopsAtAHundredPercentWhenTheTargetIsExceeded() {
        // An extra 100000 this month puts sales above the 150000 target. The text must then read
        // 100 % and the gauge progress must be 1f rather than more.
        server.seed["sales"].asJsonArray.add(JsonObject().apply {
            addProperty("user_id", 101); addProperty("months_ago", 0); addProperty("amount", 100000)
        })
        val slide = page(home(FFA), 0)
        assertEquals("100 %", text(slide, R.id.progressText))
        assertEquals(1f, slide.requireView().findViewById<GaugeSeekBar>(R.id.progress).progress)
    }

    @Test
    fun failedSummaryIsRetriedFromTheLookUpButton() {
        // With the targets seed removed, the summary fails and the retry button appears. The same
        // element is put back under "targets" before retry, which then yields 60 %.
        val targets = server.seed.remove("targets")
        val activity = home(FFA)
        val retry = activity.findViewById<View>(R.id.lookUpButton)
        waitFor { retry.visibility == View.VISIBLE }
        server.seed.add("targets", targets)
        retry.performClick()
        assertEquals("60 %", text(page(activity, 0), R.id.progressText))
    }

    @Test
    fun dealerManagementHomeShowsPipelineMonthsAndInvoiceTimes() {
        val activity = home("9800000002")
        val stats = page(activity, 0)
        assertEquals("Prospect (2)", text(stats, R.id.prospectCount))
        assertEquals("Opportunity (3)", text(stats, R.id.opportunityCount))
        assertEquals("Customer (3)", text(stats, R.id.customerCount))
        assertTrue(chartPage(page(activity, 1)).contains("[\"This month\", 1], [\"Last month\", 2]"))
        // The third page lists one row per invoice time, such as 2 of 3 invoices within 15 days
        // and 1 of 3 within 30 days.
        val rows = page(activity, 2).requireView().findViewById<android.view.ViewGroup>(R.id.tentativeTimeProgressHolder)
        assertEquals(listOf("Within 15 days 2 / 3", "Within 30 days 1 / 3"), (0 until rows.childCount).map {
            rows.getChildAt(it).let { r -> text(r, R.id.labelInvoiceDuration) + " " + text(r, R.id.invoiceDurationPercentage) }
        })
    }

    /**
     * This is the View overload of text, used for the invoice rows, which are not fragments.
     */
    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    @Test
    fun storeHomeTilesOpenDashboardAndAttendance() {
        val activity = home(ISD)
        // The tiles are used only once the banner shows. The attendance tile swaps the fragment
        // container to AttendanceViewFragment and sets the toolbar title.
        waitFor { activity.findViewById<View>(R.id.ivBanner)?.visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.ll_attendance).performClick()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is AttendanceViewFragment)
        assertEquals(activity.getString(R.string.menu_attendance), activity.findViewById<TextView>(R.id.toolbarTitle).text)

        // For this role, ACTION_SHOW_DASHBOARD brings back a pager of 7 pages.
        activity.onActionPerformed("ACTION_SHOW_DASHBOARD")
        val sales = page(activity, 0).requireView().findViewById<BarChart>(R.id.mBarChart)
        waitFor { sales.data?.dataSets?.single()?.entries?.isNotEmpty() == true }
        // Washing machines, refrigerators, air conditioners (then any other group).
        assertEquals(listOf(60000f, 38000f, 0f), sales.data.dataSets.single().entries.map { it.y }.take(3))
        assertEquals(7, activity.findViewById<ViewPager>(R.id.homePager).adapter!!.count)
    }

    @Test
    fun storeBannerIsHiddenWhenItHasNoUrl() {
        // An empty banner url must leave the banner GONE.
        server.seed["banner"].asJsonObject.addProperty("url", "")
        val activity = home(ISD)
        waitFor { activity.findViewById<View>(R.id.ivBanner).visibility == View.GONE }
    }

    @Test
    fun targetFilterSendsTheChosenMonthAndGroup() {
        val month = Calendar.getInstance().get(Calendar.MONTH)
        // Calendar.MONTH counts from 0, so in January month - 1 would be -1. assumeTrue then skips
        // the test instead of failing it.
        assumeTrue("last month must be in this year", month > 0)
        val activity = home(ISD)
        activity.onActionPerformed("ACTION_SHOW_DASHBOARD")
        val target = page(activity, 1).requireView()
        val groups = target.findViewById<Spinner>(R.id.filterWrapper)
        val percentage = target.findViewById<TextView>(R.id.tvSpeedPercentage)
        // Quantities sold against targets: this month 4 of 13 in all groups, last month 2 of 11,
        // last month's washing machines 2 of 7.
        waitFor { groups.adapter?.count == 1 + server.seed["product_groups"].asJsonArray.size() && percentage.text == "31%" }
        // The listener is invoked directly after setSelection, and the wait then holds until the
        // percentage shows the expected text.
        fun choose(spinner: Spinner, position: Int, shows: String) {
            spinner.setSelection(position)
            spinner.onItemSelectedListener!!.onItemSelected(spinner, null, position, 0)
            waitFor { percentage.text == shows }
        }
        // Last month over all groups is 2 / 11 ≈ 18.2 %, shown as 18%. With group 1 (washing
        // machines) it is 2 / 7 ≈ 28.6 %, shown as 29%, with 2 sold shown as the value.
        choose(target.findViewById(R.id.filterWrapperMonth), month - 1, "18%")
        choose(groups, 1, "29%")
        assertEquals("2", target.findViewById<TextView>(R.id.tvSpeedValue).text)
        // A later month change keeps the group: washing machines this month, 3 of 8.
        choose(target.findViewById(R.id.filterWrapperMonth), month, "38%")
    }

    /** After "Quantity" is chosen, a new month's answer is drawn as quantities too. */
    @Test
    fun absoluteChartsDrawTheChosenTypeForANewMonth() {
        val activity = home(ISD)
        activity.onActionPerformed("ACTION_SHOW_DASHBOARD")
        // This month: sold 3 washing machines and 1 refrigerator; targets of 8 and 5.
        for ((index, quantities) in listOf(0 to listOf(3f, 1f, 0f), 2 to listOf(8f, 5f, 0f))) {
            val page = page(activity, index).requireView()
            val chart = page.findViewById<BarChart>(R.id.mBarChart)
            waitFor { chart.data?.dataSets?.last()?.entries?.isNotEmpty() == true }
            for ((id, position) in listOf(R.id.filterWrapper to 1, R.id.filterWrapperMonth to Calendar.getInstance().get(Calendar.MONTH))) {
                val before = chart.data
                page.findViewById<Spinner>(id).apply { setSelection(position); onItemSelectedListener!!.onItemSelected(this, null, position, 0) }
                // The identity check !== holds once the chart gets a new data object, even one
                // with equal values, so each filter change is awaited separately.
                waitFor { chart.data !== before }
            }
            assertEquals(quantities, chart.data.dataSets.last().entries.map { it.y }.take(3))
        }
    }

    @Test
    fun profileShowsTheUserAndChangesThePhoto() {
        signIn(ISD)
        val activity = Robolectric.buildActivity(UserProfileActivity::class.java).setup().get()
        assertEquals("Priya Das", activity.findViewById<TextView>(R.id.userName).text.toString())
        assertEquals("Tez Home Store, MG Road", activity.findViewById<TextView>(R.id.shopName).text.toString())
        // For the store user the shop name row is shown.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.shopNameWrapper).visibility)

        activity.findViewById<View>(R.id.avatarEdit).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The app's own avatar drawable is copied into a temporary .png so that the picker result
        // points at a real image file.
        val photo = File.createTempFile("photo", ".png").apply { writeBytes(File("src/main/res/drawable/ic_avatar.png").readBytes()) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The stored user's profile image url must end up equal to the profile_image the server
        // holds for user 103, after exactly one upload under "avatar".
        waitFor { PrefHelper.getUser(app)!!.profileImageUrl.isNotEmpty() }
        assertEquals(server.user(103)["profile_image"].asString, PrefHelper.getUser(app)!!.profileImageUrl)
        assertEquals("avatar", server.uploads.single().field)
        // The photo is fetched from the url the server handed out.
        waitFor { activity.findViewById<ImageView>(R.id.avatar).drawable != null }
    }

    companion object {
        /**
         * ISD is the phone number used to sign in as the store user, whose server records sit
         * under id 103.
         */
        const val ISD = "9800000003"
    }
}
