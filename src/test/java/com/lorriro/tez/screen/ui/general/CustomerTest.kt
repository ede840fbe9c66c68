package com.lorriro.tez.screen.ui.general

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.ServerTest
import com.lorriro.tez.screen.activity.general.AddSubDealerActivity
import com.lorriro.tez.screen.activity.general.CustomerDetailActivity
import com.lorriro.tez.screen.activity.general.NewMeetingActivity
import com.lorriro.tez.screen.main.MainActivity
import kotlinx.android.synthetic.main.add_sub_dealer_fragment.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class CustomerTest : ServerTest() {

    @Before
    fun placeDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java))
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 18.5204
                longitude = 73.8567
                time = System.currentTimeMillis()
            })
        signIn()
    }

    private inline fun <reified A : Activity> open(vararg extras: Pair<String, Any>): A {
        val intent = Intent(app, A::class.java)
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        return Robolectric.buildActivity(A::class.java, intent).setup().get().also { idle() }
    }

    /** Lays the list out and returns its row views. */
    private fun RecyclerView.rows(): List<View> {
        val size = View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY)
        measure(size, size)
        layout(0, 0, 20000, 20000)
        return (0 until childCount).map { getChildAt(it) }
    }

    /** Waits until the screen's look-up notifier is gone, that is its lists have arrived. */
    private fun loaded(activity: Activity) = waitFor {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        activity.findViewById<View>(R.id.layoutLookupNotifier).visibility == View.GONE
    }

    /** Picks the entry of the list dialog on screen that reads [label]. */
    private fun choose(label: String) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        idle()
    }

    @Test
    fun dealersAreSearchedAndPagedFromTheMenu() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
        main.findViewById<RecyclerView>(R.id.menuList).rows()
            .first { it.findViewById<TextView>(R.id.title).text == main.getString(R.string.menu_customers) }.performClick()
        idle()
        val list = main.findViewById<RecyclerView>(R.id.distributorList)
        waitFor { list.adapter!!.itemCount == 10 }
        list.rows()
        list.scrollBy(0, 20000)
        waitFor { list.adapter!!.itemCount == 12 }

        main.findViewById<TextView>(R.id.searchField).text = "satara"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        waitFor { list.adapter!!.itemCount == 3 }
        list.rows().first().performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(CustomerDetailActivity::class.java.name, next.component!!.className)
        assertEquals("ACTION_VIEW_DEALER", next.getStringExtra("action"))
        assertEquals("Bhosale Enterprises", next.getStringExtra("intent_extra_key_1"))
    }

    @Test
    fun dealerDetailsShowOutstandingAndOnlySubDealersCanBeEdited() {
        val dealer = open<CustomerDetailActivity>("customer_id" to 1001, "action" to "ACTION_VIEW_DEALER")
        val sections = dealer.findViewById<RecyclerView>(R.id.headerList)
        waitFor { sections.adapter!!.itemCount == 4 }
        assertEquals("dealer1001@tez.example", dealer.findViewById<TextView>(R.id.customerCode).text.toString())
        sections.rows()[1].performClick()
        // Right-hand part of the outstanding table: the titles, then the two open invoices.
        val table = ((dealer.findViewById<ViewGroup>(R.id.fixTableLayout).getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(0) as ViewGroup
        waitFor { table.childCount == 3 }
        assertEquals("75000.00", ((table.getChildAt(1) as ViewGroup).getChildAt(5) as TextView).text)
        assertEquals(View.GONE, dealer.findViewById<View>(R.id.actionEnd).visibility)

        val sub = open<CustomerDetailActivity>("customer_id" to 2001, "action" to "ACTION_VIEW_SUB_DEALER")
        waitFor { sub.findViewById<View>(R.id.actionEnd).visibility == View.VISIBLE }
        sub.findViewById<View>(R.id.actionEnd).performClick()
        val edit = shadowOf(sub).nextStartedActivity
        assertEquals(AddSubDealerActivity::class.java.name, edit.component!!.className)
        assertEquals(2001, edit.getIntExtra("intent_extra_key_1", 0))
        assertEquals("action_update", edit.getStringExtra("action"))

        val form = Robolectric.buildActivity(AddSubDealerActivity::class.java, edit).setup().get().also { loaded(it) }
        waitFor { form.customerName.text.toString() == "Gokul Paints" }
        form.city.setText("Pimpri")
        form.actionSubmit.performClick()
        form.actionSubmit.performClick()
        waitFor { form.isFinishing }
        assertEquals("Pimpri", server.records(101, "customers").first { it["business_id"].asInt == 2001 }["city"].asString)
    }

    @Test
    fun meetingIsRecordedAtTheCurrentPlace() {
        val meeting = open<NewMeetingActivity>("customer_id" to 2001, "action" to "ACTION_VIEW_SUB_DEALER")
        meeting.findViewById<View>(R.id.actionSubmit).performClick()
        assertEquals(meeting.getString(R.string.error_required), meeting.findViewById<TextInputLayout>(R.id.locationWrapper).error)

        val location = meeting.findViewById<TextView>(R.id.location)
        location.performClick()
        waitFor { location.text.isNotEmpty() }
        loaded(meeting)
        meeting.findViewById<View>(R.id.outcome).performClick()
        choose("Payment follow-up")
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        meeting.findViewById<TextView>(R.id.description).text = "Cheque promised"
        meeting.findViewById<View>(R.id.actionSubmit).performClick()

        waitFor { meeting.isFinishing }
        val saved = server.records(101, "meetings").single()
        assertEquals("[2]", saved["outcome_id"].toString())
        assertEquals("Cheque promised", saved["remarks"].asString)
        assertEquals(73.8567, saved["lon"].asDouble, 1e-6)
        assertEquals("Meeting saved", ShadowToast.getTextOfLatestToast())
    }

    /** Opens the new sub-dealer form and fills its first page. */
    private fun subDealerForm(intent: Intent, gst: String, mobile: String) =
        Robolectric.buildActivity(AddSubDealerActivity::class.java, intent).setup().get().apply {
            loaded(this)
            customerName.setText("Sai Hardware")
            salesOffice.performClick()
            choose("Pune")
            waitFor { ShadowDialog.getLatestDialog()?.isShowing != true }
            salesDistrict.performClick()
            choose("Pune East")
            city.setText("Pune")
            industry.performClick()
            choose("Hardware retail")
            gstStatus.performClick()
            choose(if (gst.isEmpty()) "Not registered" else "Registered")
            gstNumber.setText(gst)
            mobileNumber.setText(mobile)
            leadType.setText("411001")
            address.setText("3 MG Road")
            state.performClick()
            choose("Maharashtra")
            actionSubmit.performClick()
        }

    @Test
    fun newSubDealerIsSavedAndListed() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
        main.findViewById<RecyclerView>(R.id.menuList).rows()
            .first { it.findViewById<TextView>(R.id.title).text == main.getString(R.string.menu_customers) }.performClick()
        idle()
        val subDealers = main.supportFragmentManager.fragments.last().childFragmentManager.fragments[1].requireView()
        subDealers.findViewById<View>(R.id.addDistributor).performClick()
        val request = shadowOf(main).nextStartedActivityForResult

        val form = subDealerForm(request.intent, "", "9812345678")
        form.productDivision.performClick()
        choose("Paints")
        form.parentSapCustomer.performClick()
        choose("Shree Ganesh Traders")
        form.actionAdd.performClick()
        form.actionSubmit.performClick()
        waitFor { form.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        val saved = server.records(101, "customers").last()
        assertEquals(1001, saved["product"].asJsonArray[0].asJsonObject["product_sap_customer"].asInt)
        assertEquals(18.5204, saved["lat"].asDouble, 1e-6)

        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        val list = subDealers.findViewById<RecyclerView>(R.id.distributorList)
        waitFor { list.adapter!!.itemCount == 4 }
        assertTrue(list.rows().any { it.findViewById<TextView>(R.id.distributorName).text == "Sai Hardware" })
    }

    @Test
    fun subDealerFormChecksEachPage() {
        val intent = Intent(app, AddSubDealerActivity::class.java).putExtra("action", "action_edit")
        val form = subDealerForm(intent, "27ABCDE1234", "9812345678")
        assertEquals(form.getString(R.string.error_gst_no), form.gstNumberWrapper.error)
        form.gstNumber.setText("27ABCDE1234F1Z5")
        form.mobileNumber.setText("98123")
        form.actionSubmit.performClick()
        assertEquals(form.getString(R.string.error_invalid_mobile), form.mobileNumberWrapper.error)
        form.customerName.setText("")
        assertEquals(form.getString(R.string.error_required), form.customerNameWrapper.error)

        form.customerName.setText("Sai Hardware")
        form.mobileNumber.setText("9812345678")
        form.actionSubmit.performClick()
        assertEquals(View.VISIBLE, form.layoutProductInfo.visibility)
        form.actionAdd.performClick()
        assertEquals(form.getString(R.string.error_required), form.productDivisionWrapper.error)
        form.actionSubmit.performClick()
        assertEquals(form.getString(R.string.warning_add_product_division), ShadowToast.getTextOfLatestToast())
    }
}
