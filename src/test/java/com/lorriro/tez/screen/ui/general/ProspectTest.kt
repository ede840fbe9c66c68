package com.lorriro.tez.screen.ui.general

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.swipe.SwipeLayout
import com.lorriro.tez.R
import com.lorriro.tez.ServerTest
import com.lorriro.tez.screen.activity.general.AddProspectActivity
import com.lorriro.tez.screen.activity.general.ProspectConvertActivity
import com.lorriro.tez.screen.main.MainActivity
import kotlinx.android.synthetic.main.add_prospect_fragment.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class ProspectTest : ServerTest() {

    @Before
    fun placeDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 18.52; longitude = 73.85; time = System.currentTimeMillis() })
    }

    /** Taps a picker field, once its list has loaded, and chooses the entry with that text. */
    private fun Activity.pick(field: Int, entry: String) = waitFor {
        findViewById<View>(field).performClick()
        val list = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.listView
        list?.let { (0 until it.count).firstOrNull { i -> it.adapter.getItem(i) == entry } }
            ?.let { list.performItemClick(null, it, 0) } != null
    }

    private fun ViewGroup.children() = (0 until childCount).map { getChildAt(it) }

    /** The texts of the rows of a list, laid out as on a phone screen. */
    private fun Activity.rows(list: Int, text: Int = R.id.distributorName): List<String> = window.decorView.run {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        findViewById<RecyclerView>(list)?.children().orEmpty().mapNotNull { it.findViewById<TextView>(text)?.text?.toString() }
    }

    /** Waits for a form's lists to load; the look-up group then hides after 800 ms. */
    private fun loaded(form: Activity) = waitFor {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        form.findViewById<View>(R.id.layoutLookupNotifier).visibility == View.GONE
    }

    private fun prospectScreen(vararg extras: Pair<String, Any>): AddProspectActivity {
        val bundle = Bundle().apply { extras.forEach { (k, v) -> if (v is Int) putInt(k, v) else putString(k, v.toString()) } }
        return Robolectric.buildActivity(AddProspectActivity::class.java, Intent(app, AddProspectActivity::class.java).putExtras(bundle))
            .setup().get().also { loaded(it) }
    }

    private fun AddProspectActivity.fillLeadPage() {
        fullName.setText("Meena Kale")
        organization.setText("Kale Builders")
        mobile.setText("9890050001")
        pick(R.id.gstStatus, getString(R.string.label_gst_not_registered))
        pick(R.id.customerGroup, "Pune")
        pick(R.id.salesDistrict, "Pune East")
        pick(R.id.industry, "Construction")
        pick(R.id.source, "Site visit")
    }

    /** The main screen with the Prospects entry of its menu tapped. */
    private fun prospectsFromMenu(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { main ->
            main.rows(R.id.menuList, R.id.title)
            main.findViewById<RecyclerView>(R.id.menuList).children().first {
                it.findViewById<TextView>(R.id.title).text == main.getString(R.string.menu_prospects)
            }.performClick()
            waitFor { main.rows(R.id.distributorList).isNotEmpty() || main.findViewById<View>(R.id.layoutLookupStatus)?.visibility == View.VISIBLE }
        }

    @Test
    fun browseB2BProspectsFromTheMenuAndSearch() {
        signIn()
        val main = prospectsFromMenu()
        assertEquals(listOf("Nikhil Joshi"), main.rows(R.id.distributorList))
        main.findViewById<TextView>(R.id.searchField).text = "xyz"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        waitFor { main.findViewById<TextView>(R.id.lookupTextMessage).text == main.getString(R.string.label_no_items) }
        assertTrue(main.rows(R.id.distributorList).isEmpty())
    }

    @Test
    fun addAB2BProspectThenEditIt() {
        signIn()
        val add = prospectScreen("action" to "action_edit", "source_prospect_type" to 1)
        add.fillLeadPage()
        add.actionSubmit.performClick()
        assertEquals(View.VISIBLE, add.layoutAddressInfo.visibility)
        listOf(add.country to "India", add.address to "4 Baner Road", add.city to "Pune", add.zipCode to "411045")
            .forEach { (field, text) -> field.setText(text) }
        add.pick(R.id.stateProvince, "Maharashtra")
        add.actionSubmit.performClick()
        add.actionSubmit.performClick()
        assertEquals(add.getString(R.string.warning_add_product_division), ShadowToast.getTextOfLatestToast())
        add.pick(R.id.productDivision, "Paints")
        add.actionAdd.performClick()
        add.actionSubmit.performClick()

        waitFor { add.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        val stored = server.records(101, "prospects").single { it["name"].asString == "Meena Kale" }
        assertEquals(1, stored["type_id"].asInt)
        assertEquals(18.52, stored["latitude"].asDouble, 1e-6)

        val edit = prospectScreen("action" to "action_update", "intent_extra_key_1" to stored["prospect_id"].asString,
            "source_prospect_type" to 1)
        assertEquals("Kale Builders", edit.organization.text.toString())
        assertEquals("Pune East", edit.salesDistrict.text.toString())
        edit.organization.setText("Kale Builders LLP")
        repeat(3) { edit.actionSubmit.performClick() }
        waitFor { edit.isFinishing }
        assertEquals("Kale Builders LLP", server.records(101, "prospects").single { it["name"].asString == "Meena Kale" }["organization"].asString)
    }

    @Test
    fun leadPageChecksRequiredFieldsMobileAndGst() {
        signIn()
        val add = prospectScreen("action" to "action_edit", "source_prospect_type" to 2)
        assertEquals(R.id.second, add.radioGroupProspect.checkedRadioButtonId)
        add.actionSubmit.performClick()
        assertEquals(add.getString(R.string.error_required), add.fullNameWrapper.error)
        add.fillLeadPage()
        add.mobile.setText("98900")
        add.actionSubmit.performClick()
        assertEquals(add.getString(R.string.error_invalid_mobile), add.mobileWrapper.error)
        add.mobile.setText("9890050001")
        add.pick(R.id.gstStatus, add.getString(R.string.label_gst_registered))
        add.gstNumber.setText("27ABC")
        add.actionSubmit.performClick()
        assertEquals(add.getString(R.string.error_gst_no), add.gstNumberWrapper.error)
        assertEquals(View.VISIBLE, add.layoutLeadInfo.visibility)
    }

    @Test
    fun swipeConvertsAProspectWhichLeavesTheList() {
        signIn()
        val main = prospectsFromMenu()
        main.findViewById<RecyclerView>(R.id.distributorList).getChildAt(0).findViewById<SwipeLayout>(R.id.swipe).apply { open() }.performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ProspectConvertActivity::class.java.name, started.component!!.className)

        val convert = Robolectric.buildActivity(ProspectConvertActivity::class.java, started).setup().get()
        loaded(convert)
        convert.findViewById<View>(R.id.actionSubmit).performClick()
        assertEquals(convert.getString(R.string.label_select_distributor), ShadowToast.getTextOfLatestToast())
        convert.pick(R.id.productDivision, "Paints")
        convert.pick(R.id.parentSapCustomer, "Shree Ganesh Traders")
        convert.findViewById<View>(R.id.actionAdd).performClick()
        convert.findViewById<View>(R.id.actionSubmit).performClick()

        waitFor { convert.isFinishing }
        assertNull(server.records(101, "prospects").firstOrNull { it["prospect_id"].asInt == 3001 })
        val customer = server.records(101, "customers").single { it["business_id"].asInt == 3001 }
        assertEquals(1001, customer["product"].asJsonArray[0].asJsonObject["product_sap_customer"].asInt)
        assertTrue(prospectsFromMenu().rows(R.id.distributorList).isEmpty())
    }
}
