/*
 * Drives the DMA pipeline of prospects, opportunities and customers through its screens under
 * Robolectric, signed in as the DMA user and placed at a fixed GPS fix. Each test opens a screen,
 * either from the main menu through fromMenu and next or directly through prospectForm. It fills
 * fields with pick and setText and presses submit, then uses waitFor until the activity finishes.
 * Last, it reads back what the StubServer keeps under 102 and the latest toast. Every list read
 * goes through items, which lays a RecyclerView out at 600 by 4000 pixels so that it creates its
 * children, and keeps only the rows holding a given view id.
 */
package com.lorriro.tez.screen.ui.dma

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.lorriro.tez.R
import com.lorriro.tez.ServerTest
import com.lorriro.tez.screen.activity.dma.DMAAddProspectActivity
import com.lorriro.tez.screen.activity.general.NewOrderActivity
import com.lorriro.tez.screen.activity.general.ProductConfirmationActivity
import com.lorriro.tez.screen.main.MainActivity
import kotlinx.android.synthetic.main.dma_add_customer_fragment.*
import kotlinx.android.synthetic.main.dma_add_opportunity_fragment.*
import kotlinx.android.synthetic.main.dma_add_prospect_fragment.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

class DMAPipelineTest : ServerTest() {

    /**
     * Runs before each test and before any screen starts, so the location and the sign-in are in
     * place when forms read them.
     */
    @Before
    fun signInAsDMA() {
        // The permission and the GPS fix let a submitted prospect be geo-tagged;
        // addProspectGeoTagged checks the stored latitude 19.07 against this fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java))
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 19.07
                longitude = 72.87
                time = System.currentTimeMillis()
            })
        // Stores the DMA's token, user and settings in preferences, which every screen opened
        // below reads; the records the tests read back are those kept under 102.
        signIn(DMA)
    }

    /** The main screen with the menu entry `title` chosen, once its list has loaded. */
    private fun fromMenu(title: Int): MainActivity = openFromMenu(title).also { activity -> waitFor { rows(activity).isNotEmpty() } }

    /**
     * Only rows of the distributor list that hold a distributorName view count, so an empty result
     * means the list has not loaded yet.
     */
    private fun rows(activity: FragmentActivity) = items(activity.findViewById(R.id.distributorList), R.id.distributorName)

    /** The laid-out rows of a list that hold a view `id`. */
    private fun items(list: RecyclerView?, id: Int) = list?.let {
        // A measure spec of 0 is UNSPECIFIED with size 0; the layout call then gives the list
        // fixed 600 by 4000 bounds to create rows in. A null list yields an empty list through
        // orEmpty.
        it.measure(0, 0)
        it.layout(0, 0, 600, 4000)
        (0 until it.childCount).map { i -> it.getChildAt(i) }.filter { row -> row.findViewById<View>(id) != null }
    }.orEmpty()

    /** The screen the list's row `index` starts with its swipe action (or a tap on `part`, or the row). */
    private fun <T : Activity> next(activity: FragmentActivity, index: Int, type: Class<T>, part: Int = R.id.swipe): T {
        // When the row has no view `part` it is tapped itself; passing View.NO_ID always takes
        // this path, because findViewById returns null for that id.
        rows(activity)[index].let { it.findViewById(part) ?: it }.performClick()
        // The new screen may be started only after a network answer, so this waits for a queued
        // intent; peek leaves it queued for the next line to take.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        // Builds the activity from the very intent the list started, so the extras chosen by the
        // row reach the new screen, and setup brings it up to resumed.
        return Robolectric.buildActivity(type, shadowOf(activity).nextStartedActivity).setup().get()
    }

    /** Picks `counts[i]` of the division's product `i` on the order screen and confirms them. */
    private fun orderProducts(activity: NewOrderActivity, vararg counts: Int) {
        // The division field gets its text once the division list has loaded, so a filled field
        // means the form is ready for pick.
        waitFor { activity.findViewById<TextView>(R.id.materialGroup).text.isNotEmpty() }
        pick(activity.findViewById(R.id.materialGroup), 0)
        // Choosing division entry 0 loads its products; this waits until at least as many product
        // rows with a plus button exist as there are counts.
        waitFor { items(activity.findViewById(R.id.productSubCategory), R.id.productIncrement).size >= counts.size }
        // Taps each product's plus button as many times as its count, so counts 2 and 1 give the
        // first product 2 units and the second 1.
        counts.forEachIndexed { i, n -> repeat(n) {
            items(activity.findViewById(R.id.productSubCategory), R.id.productIncrement)[i].findViewById<View>(R.id.productIncrement).performClick()
        } }
        // Submitting the pick opens a confirmation fragment tagged "confirm"; the idle lets that
        // transaction commit before findFragmentByTag looks it up.
        activity.findViewById<View>(R.id.actionSubmit).performClick()
        idle()
        // Presses the confirmation's own submit, which leads to the opportunity form that
        // submitOpportunity fills.
        activity.supportFragmentManager.findFragmentByTag("confirm")!!.requireView().findViewById<View>(R.id.actionSubmit).performClick()
        idle()
    }

    /** Fills the opportunity form's stage and invoice time and submits it. */
    private fun submitOpportunity(activity: Activity, stage: Int, advance: String) {
        // The opportunity status field fills once the form has loaded, so it serves as the sign
        // that the pickers are ready.
        waitFor { !activity.opportunity.text.isNullOrEmpty() }
        pick(activity.opportunityStage, stage)
        pick(activity.invoiceTime, 0)
        activity.advanceCollected.setText(advance)
        activity.findViewById<View>(R.id.actionSubmit).performClick()
    }

    /**
     * Reads the name text of each loaded row in list order, which the list tests compare against
     * the seed.
     */
    private fun names(activity: FragmentActivity) = rows(activity).map { it.findViewById<TextView>(R.id.distributorName).text.toString() }

    /** Opens the picker of a field and chooses its entry `index`. */
    private fun pick(field: View, index: Int) {
        // The field's click opens an AlertDialog with a list of entries.
        field.performClick()
        idle()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Clicks entry `index` with a view made by the adapter for that position and the index as
        // its id.
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        idle()
    }

    /** Waits until no dialog (the loading one included) is showing. */
    private fun settle() = waitFor { ShadowDialog.getLatestDialog()?.isShowing != true }

    /**
     * The extras set the form's mode: action_edit starts a new prospect, while action_view with an
     * id loads that prospect. The wait ends once the status field is filled.
     */
    private fun prospectForm(extras: Bundle) = Robolectric.buildActivity(DMAAddProspectActivity::class.java,
        Intent(app, DMAAddProspectActivity::class.java).putExtras(extras)).setup().get().also { a -> waitFor { !a.status.text.isNullOrEmpty() } }

    @Test
    fun prospectsListAndSearch() {
        // Both seeded prospects are listed, in the order the server gives them.
        val activity = fromMenu(R.string.menu_dma_prospects)
        assertEquals(listOf("Sagar Kadam", "Farah Khan"), names(activity))

        // A lower-case query matches one name; idling 600 ms passes the field's 500 ms wait, so
        // the search is sent.
        activity.findViewById<TextView>(R.id.searchField).text = "farah"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        waitFor { names(activity).size == 1 }
        assertEquals("Farah Khan", names(activity).single())
    }

    @Test
    fun aSearchSentBeforeTheLastIsAnsweredShowsOnlyItsOwnResults() {
        // Runs the same case on the prospects, opportunities and customers lists, each with a full
        // name found in that list.
        for ((menu, name) in listOf(R.string.menu_dma_prospects to "Sagar Kadam",
                R.string.menu_dma_opportunities to "Meera Iyer", R.string.menu_dma_customers to "Arjun Pillai")) {
            val activity = fromMenu(menu)
            // Both the broad "a" request and the full-name request are held and then answered in
            // turn. The list must show only the later query's single match, although "a" matches
            // more rows.
            onSlowNetwork { search(activity.window.decorView, "a", name) }
            assertEquals(listOf(name), names(activity))
        }
    }

    @Test
    fun addProspectGeoTagged() {
        // Removes the sub-category list of seeded category 1, which makes it the category without
        // sub-categories that is checked below.
        server.seed["dma_categories"].asJsonArray[1].asJsonObject.remove("customer_sub_category")
        val activity = prospectForm(Bundle().apply { putString("action", "action_edit") })
        activity.fullName.setText("Imran Shaikh")
        activity.mobile.setText("9870050009")
        activity.city.setText("Mumbai")
        // Choosing a sales office loads its districts, and settle waits until the loading dialog
        // is gone before a district is picked.
        pick(activity.salesOffice, 1)
        settle()
        pick(activity.salesDistrict, 1)
        pick(activity.stateProvince, 0)
        // Submit is pressed here, with the contact and place fields set, and again once the
        // product and source fields are set. The record checked below comes after the second
        // press.
        activity.findViewById<View>(R.id.actionSubmit).performClick()
        pick(activity.division, 0)
        pick(activity.materialGroup, 1)
        // A category without a sub-category list asks for none.
        pick(activity.category, 1)
        assertEquals(View.GONE, activity.subCategoryWrapper.visibility)
        pick(activity.category, 0)
        pick(activity.subCategory, 1)
        pick(activity.parentSapCustomer, 1)
        pick(activity.source, 0)
        pick(activity.score, 0)
        activity.findViewById<View>(R.id.actionSubmit).performClick()

        // The form finishes only after the server accepts the prospect, so its record is then the
        // last one kept.
        waitFor { activity.isFinishing }
        val p = server.records(102, "dma_prospect").last()
        assertEquals("Imran Shaikh", p["name"].asString)
        assertEquals("Thane", p["sales_district"].asString)
        assertEquals("Top load", p["division_name"].asString)
        assertEquals("Bungalow", p["sub_category_name"].asString)
        assertEquals("Open", p["prospect_status"].asString)
        // The latitude comes from the GPS fix set in signInAsDMA, within a tolerance of 1e-6.
        assertEquals(19.07, p["latitude"].asDouble, 1e-6)
        assertEquals("Prospect Imran Shaikh added", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun viewAndUpdateProspectWithItsEmailChecked() {
        // Opens prospect 102001 in view mode, where the fields are loaded from the server and the
        // end action is shown.
        val activity = prospectForm(Bundle().apply { putString("action", "action_view"); putString("intent_extra_key_1", "102001") })
        assertEquals("Farah Khan", activity.fullName.text.toString())
        assertEquals(listOf("Washing machines", "Front load"), listOf(activity.division, activity.materialGroup).map { it.text.toString() })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.actionEnd).visibility)
        val submit = activity.findViewById<TextView>(R.id.actionSubmit)
        // An email with no domain is refused on submit, and the error is set on the email wrapper.
        activity.email.setText("farah@")
        submit.performClick()
        assertEquals(activity.getString(R.string.label_invalid_email), activity.emailWrapper.error)

        activity.email.setText("farah@khan.example")
        // With a valid email, this press switches the screen to edit mode: the end action hides
        // and the button reads update. Only the press after that sends the change.
        submit.performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.actionEnd).visibility)
        assertEquals(activity.getString(R.string.action_update), submit.text.toString())
        submit.performClick()

        waitFor { activity.isFinishing }
        // Looks the record up by its id, since an update keeps it in place instead of adding one;
        // the division stays as loaded.
        val p = server.records(102, "dma_prospect").first { it["prospect_id"].asInt == 102001 }
        assertEquals("farah@khan.example", p["email"].asString)
        assertEquals("Front load", p["division_name"].asString)
        assertEquals("Prospect Farah Khan updated", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun convertProspectToOpportunityWithTwoProducts() {
        // Row 1, the second seeded prospect, starts a new order from its swipe view.
        val order = next(fromMenu(R.string.menu_dma_prospects), 1, NewOrderActivity::class.java)
        // Orders 2 of the first product and 1 of the second, which the server then holds as items
        // 2 and 1.
        orderProducts(order, 2, 1)
        // Stage entry 1 with an advance of 5000; the server's stage name for it is asserted below.
        submitOpportunity(order, 1, "5000")

        waitFor { order.isFinishing }
        // A converted prospect leaves the prospect records and appears as the last opportunity.
        assertTrue(server.records(102, "dma_prospect").none { it["name"].asString == "Farah Khan" })
        val o = server.records(102, "dma_opportunity").last()
        assertEquals("Site measured", o["stage_name"].asString)
        assertEquals(listOf(2, 1), o.getAsJsonArray("productList").map { it.asJsonObject["item"].asInt })
        assertEquals("Farah Khan is now an opportunity", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun requiredStageLostReasonAndAdvanceWithinTheOrderValue() {
        // Row 0, the first seeded prospect, with one unit of the first product.
        val order = next(fromMenu(R.string.menu_dma_prospects), 0, NewOrderActivity::class.java)
        orderProducts(order, 1)
        waitFor { !order.opportunity.text.isNullOrEmpty() }
        val submit = order.findViewById<View>(R.id.actionSubmit)
        // Submitting with no stage chosen sets error_required on the stage wrapper.
        submit.performClick()
        assertEquals(order.getString(R.string.error_required), order.opportunityStageWrapper.error)

        pick(order.opportunityStage, 0)
        pick(order.invoiceTime, 0)
        // Status entry 3 shows the lost-reason field, which then becomes required as well.
        pick(order.opportunity, 3)
        assertEquals(View.VISIBLE, order.opportunityLostWrapper.visibility)
        submit.performClick()
        assertEquals(order.getString(R.string.error_required), order.opportunityLostWrapper.error)

        pick(order.opportunityLost, 0)
        // An advance of 32991 is refused with error_advance_amount.
        order.advanceCollected.setText("32991")
        submit.performClick()
        assertEquals(order.getString(R.string.error_advance_amount), order.advanceCollectedWrapper.error)
        // After idling, no opportunity for this prospect has reached the server, so none of the
        // refused submits was sent.
        idle()
        assertTrue(server.records(102, "dma_opportunity").none { it["name"].asString == "Sagar Kadam" })
    }

    /** An order line of `count` of a catalogue product. */
    private fun line(group: String, productId: Int, name: String, count: Int, price: Double) = JsonParser.parseString(
        """{"group_id": ${productId / 100}, "group_name": "$group", "product_id": $productId, "material_description": "$name", "item": $count, "price": $price}""")

    /** The group headers' unit counts on a product confirmation screen. */
    private fun units(activity: Activity) = items(activity.findViewById(R.id.productConfirmationList), R.id.units).map { it.findViewById<TextView>(R.id.units).text.toString() }

    @Test
    fun viewOpportunityAndMoveItsStage() {
        // Adds one unit of product 2001 at 32990 to both product arrays of a seeded opportunity.
        // Its group id is 2001 / 100 = 20.
        server.records(102, "dma_opportunity").first { it["name"].asString == "Meera Iyer" }
            .apply { for (list in listOf("product", "productList")) getAsJsonArray(list).add(line("Washing machines", 2001, "Front load 7 kg", 1, 32990.0)) }
        // Taps the row's top layout instead of its swipe view, which opens the product
        // confirmation screen for the opportunity.
        val view = next(fromMenu(R.string.menu_dma_opportunities), 0, ProductConfirmationActivity::class.java, R.id.topLayout)
        waitFor { units(view).isNotEmpty() }
        // The group header sums the units, the added one included, to 3.
        assertEquals(listOf("3 Units"), units(view))
        // Submit here leads to the stage form, which shows the loaded status, the current stage
        // and the order value, the added 32990 line included.
        view.findViewById<View>(R.id.actionSubmit).performClick()
        waitFor { view.opportunity.text.toString() == "Open" }
        assertEquals("Quotation sent", view.opportunityStage.text.toString())
        assertEquals("66970.0", view.orderValue.text.toString())
        // Moves the opportunity to stage entry 2 and sends it; the server's last opportunity then
        // carries that stage's name.
        pick(view.opportunityStage, 2)
        view.findViewById<View>(R.id.actionSubmit).performClick()

        waitFor { view.isFinishing }
        assertEquals("Negotiation", server.records(102, "dma_opportunity").last()["stage_name"].asString)
    }

    @Test
    fun convertOpportunityToCustomerWithAnInvoicePhoto() {
        // Row 0 of the opportunities, opened by its swipe view, starts a new order with the
        // opportunity's products already set.
        val order = next(fromMenu(R.string.menu_dma_opportunities), 0, NewOrderActivity::class.java)
        waitFor { order.findViewById<TextView>(R.id.materialGroup).text.isNotEmpty() }
        // Both submits pass the products on unchanged, leading to the invoice part of the form.
        order.findViewById<View>(R.id.actionSubmit).performClick()
        idle()
        order.supportFragmentManager.findFragmentByTag("confirm")!!.requireView().findViewById<View>(R.id.actionSubmit).performClick()
        idle()
        order.invoiceNumber.setText("INV-9002")
        order.invoiceDate.setText("2026-12-10")
        order.site.setText("Bandra")
        // Submitting without an invoice photo only shows a warning toast; the screen stays open.
        order.findViewById<View>(R.id.actionSubmit).performClick()
        assertEquals(order.getString(R.string.dma_warning_add_invoice_photo), ShadowToast.getTextOfLatestToast())
        // The photo action starts a picker for a result, which the next lines answer.
        order.actionAddPhoto.performClick()
        // A 64-byte file, each byte holding its own index, to stand for the picked photo.
        val photo = File(app.cacheDir, "invoice.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // Returns the picked file's URI to the request the screen started last, as the picker
        // would.
        shadowOf(order).receiveResult(shadowOf(order).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(photo)))
        order.findViewById<View>(R.id.actionSubmit).performClick()

        waitFor { order.isFinishing }
        // The opportunity becomes a customer with the same product count of 2, and the photo is
        // uploaded under the field file0 with its file name.
        assertTrue(server.records(102, "dma_opportunity").none { it["name"].asString == "Meera Iyer" })
        val c = server.records(102, "dma_customer").last()
        assertEquals("Meera Iyer", c["business_name"].asString)
        assertEquals(2, c.getAsJsonArray("productList")[0].asJsonObject["item"].asInt)
        assertEquals(listOf("file0" to "invoice.png"), server.uploads.map { it.field to it.fileName })
    }

    @Test
    fun customerPurchasesAndInvoice() {
        // Adds one unit of product 2101 at 36990 to the customer's purchases.
        server.records(102, "dma_customer").first { it["business_name"].asString == "Arjun Pillai" }
            .getAsJsonArray("productList").add(line("Refrigerators", 2101, "Double door 340 l", 1, 36990.0))
        // View.NO_ID makes next tap the row itself, which opens the purchases screen.
        val view = next(fromMenu(R.string.menu_dma_customers), 0, ProductConfirmationActivity::class.java, View.NO_ID)
        waitFor { items(view.findViewById(R.id.productConfirmationList), R.id.productName).isNotEmpty() }
        val rows = items(view.findViewById(R.id.productConfirmationList), R.id.productName)
        // Each product shows its name and count, the added line last.
        assertEquals(listOf("Single door 190 l 3", "Double door 340 l 1"), rows.map {
            "${it.findViewById<TextView>(R.id.productName).text} ${it.findViewById<TextView>(R.id.productCount).text}" })
        // The header's units are the seeded 3 plus the added 1.
        assertEquals(listOf("4 Units"), units(view))
        // Submit loads the invoice; once it shows, the submit button is hidden.
        view.findViewById<View>(R.id.actionSubmit).performClick()
        waitFor { view.invoiceNumber.text.toString() == "INV-9001" }
        assertEquals(View.GONE, view.findViewById<View>(R.id.actionSubmit).visibility)
    }

    companion object {
        /**
         * The phone number the DMA user signs in with; its OTP is read from the server's outbox.
         */
        const val DMA = "9800000002"
    }
}
