/*
 * Covers prospects and influencers on Robolectric against the test server. It lists and searches
 * prospects from the menu, adds a prospect across its lead, address and division pages and then
 * edits it from its details, checks the lead page's fields, and converts a prospect by swiping. It
 * also adds, lists, edits and checks influencers linked to a dealer. Helpers start screens with
 * typed extras, pick entries from lookup dialogs once their lists load, and read row texts after
 * laying the window out; results are checked in the server's records for user 101.
 */
package com.lorriro.tez.screen.ui.general

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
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
import com.google.android.material.textfield.TextInputLayout
import com.lorriro.tez.R
import com.lorriro.tez.ServerTest
import com.lorriro.tez.screen.activity.general.AddInfluencerActivity
import com.lorriro.tez.screen.activity.general.AddProspectActivity
import com.lorriro.tez.screen.activity.general.CustomerDetailActivity
import com.lorriro.tez.screen.activity.general.InfluencerListActivity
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

class ProspectInfluencerTest : ServerTest() {

    @Before
    fun placeDevice() {
        // Gives the screens a current GPS fix, which the stored prospect's latitude is later
        // checked against.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 18.52; longitude = 73.85; time = System.currentTimeMillis() })
    }

    /** Taps a picker field, once its list has loaded, and chooses the entry with that text. */
    private fun Activity.pick(field: Int, entry: String) = waitFor {
        findViewById<View>(field).performClick()
        // Only a showing AlertDialog counts, so a dismissed dialog from an earlier pick is not
        // reused.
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

    /** Starts a screen with its caller's extras (Int values as Int, others as String). */
    private fun <T : Activity> screen(type: Class<T>, vararg extras: Pair<String, Any>): T {
        // For example, "source_prospect_type" to 1 goes in with putInt, while an id read with
        // asString goes in as a String.
        val bundle = Bundle().apply { extras.forEach { (k, v) -> if (v is Int) putInt(k, v) else putString(k, v.toString()) } }
        return Robolectric.buildActivity(type, Intent(app, type).putExtras(bundle)).setup().get()
    }

    private fun prospectScreen(vararg extras: Pair<String, Any>) = screen(AddProspectActivity::class.java, *extras).also { waitForLookUp(it) }

    /**
     * Fills each lead-page field with a valid value, including a ten-digit mobile and an
     * unregistered GST status, so a test can then spoil one field at a time.
     */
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

    /** The main screen with that entry of its menu tapped, once the entry's list has loaded. */
    private fun fromMenu(entry: Int, list: Int, text: Int): MainActivity =
        openFromMenu(entry).also { main ->
            waitFor { main.rows(list, text).isNotEmpty() || main.findViewById<View>(R.id.layoutLookupStatus)?.visibility == View.VISIBLE }
        }

    private fun prospectsFromMenu() = fromMenu(R.string.menu_prospects, R.id.distributorList, R.id.distributorName)

    @Test
    fun browseB2BProspectsFromTheMenuAndSearch() {
        signIn()
        val main = prospectsFromMenu()
        assertEquals(listOf("Nikhil Joshi"), main.rows(R.id.distributorList))
        // A search that matches nothing: after the 500 ms idle the list empties and the no-items
        // message shows.
        main.findViewById<TextView>(R.id.searchField).text = "xyz"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        waitFor { main.findViewById<TextView>(R.id.lookupTextMessage).text == main.getString(R.string.label_no_items) }
        assertTrue(main.rows(R.id.distributorList).isEmpty())
    }

    @Test
    fun addAB2BProspectThenEditItFromItsDetails() {
        signIn()
        val add = prospectScreen("action" to "action_edit", "source_prospect_type" to 1)
        add.fillLeadPage()
        // The first submit checks the lead page and moves on to the address page rather than
        // saving.
        add.actionSubmit.performClick()
        assertEquals(View.VISIBLE, add.layoutAddressInfo.visibility)
        listOf(add.country to "India", add.address to "4 Baner Road", add.city to "Pune", add.zipCode to "411045")
            .forEach { (field, text) -> field.setText(text) }
        add.pick(R.id.stateProvince, "Maharashtra")
        // The address page's submit leads to the division step; submitting again there with no
        // division added is refused with a toast.
        add.actionSubmit.performClick()
        add.actionSubmit.performClick()
        assertEquals(add.getString(R.string.warning_add_product_division), ShadowToast.getTextOfLatestToast())
        // A division counts only once actionAdd has added it; the following submit then saves.
        add.pick(R.id.productDivision, "Paints")
        add.actionAdd.performClick()
        add.actionSubmit.performClick()

        waitFor { add.isFinishing }
        // The screen returns RESULT_OK to its caller when the save succeeds.
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        val stored = server.records(101, "prospects").single { it["name"].asString == "Meena Kale" }
        // type_id matches the source_prospect_type extra of 1 that the screen was started with.
        assertEquals(1, stored["type_id"].asInt)
        assertEquals(18.52, stored["latitude"].asDouble, 1e-6)

        val detail = screen(CustomerDetailActivity::class.java, "customer_id" to stored["prospect_id"].asInt, "action" to "ACTION_VIEW_PROSPECT")
        waitFor { detail.findViewById<View>(R.id.actionEnd).visibility == View.VISIBLE }
        detail.findViewById<View>(R.id.actionEnd).performClick()
        // The details screen's edit action starts AddProspectActivity again, and the form comes
        // back filled from the stored prospect.
        val edit = Robolectric.buildActivity(AddProspectActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get().also { waitForLookUp(it) }
        assertEquals("Kale Builders", edit.organization.text.toString())
        assertEquals("Pune East", edit.salesDistrict.text.toString())
        edit.organization.setText("Kale Builders LLP")
        // Three submits walk the lead, address and division pages; the division already stored
        // satisfies the last page.
        repeat(3) { edit.actionSubmit.performClick() }
        waitFor { edit.isFinishing }
        assertEquals("Kale Builders LLP", server.records(101, "prospects").single { it["name"].asString == "Meena Kale" }["organization"].asString)
    }

    @Test
    fun leadPageChecksRequiredFieldsMobileAndGst() {
        signIn()
        val add = prospectScreen("action" to "action_edit", "source_prospect_type" to 2)
        // Starting with source_prospect_type 2 checks the second type radio button.
        assertEquals(R.id.second, add.radioGroupProspect.checkedRadioButtonId)
        add.actionSubmit.performClick()
        // An empty form stops on the first page with a required-field error on the name.
        assertEquals(add.getString(R.string.error_required), add.fullNameWrapper.error)
        add.fillLeadPage()
        // A five-digit mobile is refused as invalid.
        add.mobile.setText("98900")
        add.actionSubmit.performClick()
        assertEquals(add.getString(R.string.error_invalid_mobile), add.mobileWrapper.error)
        add.mobile.setText("9890050001")
        add.pick(R.id.gstStatus, add.getString(R.string.label_gst_registered))
        // Choosing registered GST makes a GST number required, and a short one is rejected; every
        // one of these errors keeps the lead page showing.
        add.gstNumber.setText("27ABC")
        add.actionSubmit.performClick()
        assertEquals(add.getString(R.string.error_gst_no), add.gstNumberWrapper.error)
        assertEquals(View.VISIBLE, add.layoutLeadInfo.visibility)
    }

    @Test
    fun swipeConvertsAProspectWhichLeavesTheList() {
        signIn()
        val main = prospectsFromMenu()
        // The swipe layout is opened before the click, and the click starts the conversion screen
        // for that prospect.
        main.findViewById<RecyclerView>(R.id.distributorList).getChildAt(0).findViewById<SwipeLayout>(R.id.swipe).apply { open() }.performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ProspectConvertActivity::class.java.name, started.component!!.className)

        val convert = Robolectric.buildActivity(ProspectConvertActivity::class.java, started).setup().get()
        waitForLookUp(convert)
        convert.findViewById<View>(R.id.actionSubmit).performClick()
        // Submitting with no distributor added is refused with a toast.
        assertEquals(convert.getString(R.string.label_select_distributor), ShadowToast.getTextOfLatestToast())
        convert.pick(R.id.productDivision, "Paints")
        convert.pick(R.id.parentSapCustomer, "Shree Ganesh Traders")
        convert.findViewById<View>(R.id.actionAdd).performClick()
        convert.findViewById<View>(R.id.actionSubmit).performClick()

        waitFor { convert.isFinishing }
        // Converting removes prospect 3001 and creates a customer that keeps 3001 as its
        // business_id, with parent customer 1001 set on its first product entry.
        assertNull(server.records(101, "prospects").firstOrNull { it["prospect_id"].asInt == 3001 })
        val customer = server.records(101, "customers").single { it["business_id"].asInt == 3001 }
        assertEquals(1001, customer["product"].asJsonArray[0].asJsonObject["product_sap_customer"].asInt)
        // Reopening the menu list shows no prospects left.
        assertTrue(prospectsFromMenu().rows(R.id.distributorList).isEmpty())
    }

    private fun Activity.field(id: Int) = findViewById<TextView>(id)

    private fun influencerScreen(vararg extras: Pair<String, Any>) = screen(AddInfluencerActivity::class.java, *extras).also { waitForLookUp(it) }

    /** Enters a dealer's code in the linked-dealer dialog and waits for the dealer's details. */
    private fun AddInfluencerActivity.linkDealer(code: String) {
        // Opens the dealer dialog, types the code into its content field and confirms it.
        field(R.id.customer).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(R.id.dialogContent)!!.text = code
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        // The wait ends either when the dealer's name fills the customer field or when a dialog
        // appears.
        waitFor { field(R.id.customer).text.isNotEmpty() || latestDialogText() != null }
    }

    @Test
    fun influencersOfATypeFromTheMenu() {
        signIn()
        val main = fromMenu(R.string.menu_influencers, R.id.influencerList, R.id.influencerType)
        // The rows show influencer types in the server's order; row 1 opens the list for its type,
        // which holds one influencer.
        assertEquals(listOf("Contractor", "Architect", "Painter"), main.rows(R.id.influencerList, R.id.influencerType))
        main.findViewById<RecyclerView>(R.id.influencerList).getChildAt(1).performClick()
        val list = Robolectric.buildActivity(InfluencerListActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitFor { list.rows(R.id.influencerList, R.id.customerName).isNotEmpty() }
        assertEquals(listOf("Kavita Shinde"), list.rows(R.id.influencerList, R.id.customerName))
    }

    @Test
    fun addAnInfluencerLinkedToADealerThenEditIt() {
        signIn()
        val add = influencerScreen("action" to "action_edit")
        add.pick(R.id.influencerType, "Painter")
        add.field(R.id.fullName).setText("Ravi More")
        add.field(R.id.mobile).setText("9890060001")
        add.linkDealer("1002")
        // Linking dealer 1002 also fills in that dealer's sales district.
        assertEquals("Kulkarni Hardware", add.field(R.id.customer).text.toString())
        assertEquals("Pune East", add.field(R.id.salesDistrict).text.toString())
        add.field(R.id.actionSubmit).performClick()

        waitFor { add.isFinishing }
        val stored = server.records(101, "influencers").single { it["full_name"].asString == "Ravi More" }
        assertEquals(1002, stored["business_id"].asInt)
        val list = screen(InfluencerListActivity::class.java, "intent_extra_key_1" to "Painter", "intent_extra_key_2" to "3")
        waitFor { list.rows(R.id.influencerList, R.id.customerName) == listOf("Ravi More") }

        // action_update with the stored id reloads the influencer, its type included, so only the
        // landline changes.
        val edit = influencerScreen("action" to "action_update", "intent_extra_key_1" to stored["influencer_id"].asString)
        assertEquals("Painter", edit.field(R.id.influencerType).text.toString())
        edit.field(R.id.landline).setText("02025530000")
        edit.field(R.id.actionSubmit).performClick()
        waitFor { edit.isFinishing }
        assertEquals("02025530000", server.records(101, "influencers").single { it["full_name"].asString == "Ravi More" }["landline"].asString)
    }

    @Test
    fun influencerFormChecksRequiredFieldsMobileAndTheDealer() {
        signIn()
        val add = influencerScreen("action" to "action_edit")
        add.field(R.id.actionSubmit).performClick()
        assertEquals(add.getString(R.string.error_required), add.findViewById<TextInputLayout>(R.id.influencerTypeWrapper).error)
        add.pick(R.id.influencerType, "Painter")
        add.field(R.id.fullName).setText("Ravi More")
        add.field(R.id.mobile).setText("98900")
        // An unknown dealer code shows a dialog and leaves the customer field empty.
        add.linkDealer("9999")
        assertTrue(latestDialogText() != null && add.field(R.id.customer).text.isEmpty())
        add.linkDealer("1002")
        add.field(R.id.actionSubmit).performClick()
        // The five-digit mobile blocks the submit even with a dealer linked, so after idle() no
        // influencer is stored.
        assertEquals(add.getString(R.string.error_invalid_mobile), add.findViewById<TextInputLayout>(R.id.mobileWrapper).error)
        idle()
        assertTrue(server.records(101, "influencers").none { it["full_name"].asString == "Ravi More" })
    }
}
