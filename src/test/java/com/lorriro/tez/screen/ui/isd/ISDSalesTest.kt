/*
 * Drives the ISD sales screens under Robolectric and checks both what the views show and the
 * records the server from ServerTest holds for user 103. Each test opens a screen from the main
 * menu or directly with extras. It fills EditTexts, picks items from AlertDialog lists, and
 * answers the activities a screen starts by calling receiveResult. It then polls with waitFor
 * until asynchronous work settles. Permissions and a GPS fix are set up before signIn, so they
 * exist before any screen opens. The private helpers at the end build activities, click and idle,
 * pick places, scan codes, attach bills and collect the text shown in view trees.
 */
package com.lorriro.tez.screen.ui.isd

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.lorriro.tez.R
import com.lorriro.tez.ServerTest
import com.lorriro.tez.model.ProductListItem
import com.lorriro.tez.screen.activity.general.BarCodeScanActivity
import com.lorriro.tez.screen.activity.isd.ISDAddCustomerActivity
import com.lorriro.tez.screen.activity.isd.ISDAddProspectActivity
import com.lorriro.tez.screen.activity.isd.ProductInstallationRequestActivity
import com.lorriro.tez.screen.activity.isd.ProspectProductDataActivity
import com.lorriro.tez.screen.main.MainActivity
import com.lorriro.tez.screen.ui.isd.installation.InstallationDetailsActivity
import java.io.File
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The ISD sales jobs from their screens against the stand-in server, signed in as
 * the seeded ISD user (103), with camera and location allowed and the device placed.
 */
class ISDSalesTest : ServerTest() {

    @Before
    fun signInAsISD() {
        // Granting through the application shadow covers every activity the tests build
        // afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 12.97; longitude = 77.59; time = System.currentTimeMillis() })
        signIn(ISD)
    }

    @Test
    fun prospectsListAndSearch() {
        val list = menuScreen(R.string.menu_isd_prospects)
        waitFor { "Ravi Kumar" in list.texts() }
        list.rootView.findViewById<EditText>(R.id.searchField).setText("nobody")
        // Typing alone does not run work the search field posts with a delay, so the main looper's
        // clock is moved 600 ms ahead before the list is checked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        waitFor { "Ravi Kumar" !in list.texts() }
    }

    @Test
    fun addProspectNeedsAValidMobileThenSavesIt() {
        val form = open<ISDAddProspectActivity>(Bundle().apply { putString("action", "action_edit") })
        // Lookup lists must finish loading before the fields that depend on them are filled.
        waitForLookUp(form)
        form.fill(R.id.fullName to "Meena Rao", R.id.mobile to "98450", R.id.city to "Bengaluru")
        form.pickPlace()
        // The five-digit mobile must be rejected with the error_mobile text on its wrapper, so the
        // form stays open.
        form.click(R.id.actionSubmit)
        assertEquals(form.getString(R.string.error_mobile), form.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.mobileWrapper).error)

        form.fill(R.id.mobile to "9845050077")
        form.click(R.id.actionSubmit)
        waitFor { form.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        // last() is the record this submit added, and its state comes from item 1 of the state
        // list picked in pickPlace.
        assertEquals("Karnataka", server.records(103, "isd_prospects").last()["state"].asString)
    }

    /** A scanned product's lookup, the invoice, the conversion, the bill, then installation. */
    @Test
    fun sellToAProspectByScanningItsProduct() {
        val list = menuScreen(R.string.menu_isd_prospects)
        val main = list.context as MainActivity
        waitFor { "Ravi Kumar" in list.texts() }
        // findViewById returns the first matching view, so the sale starts from the first row,
        // which is Ravi Kumar's.
        list.findViewById<View>(R.id.swipe).performClick()
        waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        val sale = shadowOf(main).nextStartedActivityForResult.intent
        // Robolectric only records a started intent and launches nothing, so the captured intent
        // is replayed into a freshly built activity.
        val steps = Robolectric.buildActivity(ProspectProductDataActivity::class.java, sale).setup().get()
        waitForLookUp(steps)
        // Two submits pass the two opening steps with the data they already hold, leaving the scan
        // step shown.
        steps.clickInStep(R.id.actionSubmit)
        steps.clickInStep(R.id.actionSubmit)

        scan(steps, "TEZ-901-AC15-0001")
        waitFor { steps.findViewById<RecyclerView>(R.id.productDataList).adapter!!.itemCount == 1 }
        // Scanning the same code again must leave the list at one row and only show a toast.
        scan(steps, "TEZ-901-AC15-0001")
        waitFor { ShadowToast.getTextOfLatestToast() == "Split AC 1.5 ton already added" }
        scan(steps, "TEZ-999")
        waitFor { latestDialogText() == "No product has the code TEZ-999" }
        // The positive button dismisses the unknown-code dialog, so the next submit reaches the
        // invoice step.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        steps.clickInStep(R.id.actionSubmit)

        steps.clickInStep(R.id.actionSubmit)
        // A submit with an empty invoice step must set an error on the invoice number wrapper and
        // keep the step open.
        assertTrue(steps.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.invoiceNumberWrapper).error != null)
        steps.fill(R.id.invoiceNumber to "INV-3001", R.id.invoiceDate to LocalDate.now().toString(), R.id.serialNumber to "AC15-0001")
        attachBill(steps)
        steps.clickInStep(R.id.actionSubmit)
        assertTrue(steps.isFinishing)

        // Handing the steps' result back to the main screen makes it start the installation
        // request for the new order.
        shadowOf(main).receiveResult(sale, Activity.RESULT_OK, shadowOf(steps).resultIntent)
        waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        val installation = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(ProductInstallationRequestActivity::class.java.name, installation.component!!.className)
        val order = server.records(103, "isd_orders").last()
        assertEquals("AC15-0001", order["serial_no"].asString)
        // The installation request must carry the order_id of the order just stored.
        assertEquals(installation.getStringExtra("order_id"), order["order_id"].asString)
        assertTrue(order.has("bill"))
    }

    @Test
    fun customersList() {
        val list = menuScreen(R.string.menu_customers)
        waitFor { "Lata Menon" in list.texts() && "Bengaluru, Fans" in list.texts() }
    }

    @Test
    fun aSearchSentBeforeTheLastIsAnsweredShowsOnlyItsOwnResults() {
        for ((kind, field) in listOf("isd_prospects" to "name", "isd_customers" to "business_name"))
            // Each list gets a copy of its first record renamed "Asha Rao", so searching "a"
            // matches two records; deepCopy keeps the original unchanged.
            server.records(103, kind).run { add(first().deepCopy().apply { addProperty(field, "Asha Rao") }) }
        for ((menu, name) in listOf(R.string.menu_isd_prospects to "Ravi Kumar", R.string.menu_customers to "Lata Menon")) {
            val list = menuScreen(menu)
            waitFor { name in list.texts() }
            onSlowNetwork { search(list.rootView, "a", name) }
            // Splitting by the name counts its occurrences, so "Ravi Kumar\nAsha Rao" splits into
            // two parts and gives 1; a stale earlier response shown as well would give 2.
            assertEquals(1, list.texts().split(name).size - 1)
        }
    }

    /** A sale of a catalogue product, and the rule that a serial number is sold once. */
    @Test
    fun walkInSaleRefusesASoldSerialNumberThenClosesTheSale() {
        val form = open<ISDAddCustomerActivity>(Bundle().apply { putString("action", "action_edit") })
        waitForLookUp(form)
        form.fill(R.id.fullName to "Anand Shetty", R.id.mobile to "9845070001", R.id.city to "Bengaluru",
            R.id.invoiceNumber to "INV-3100", R.id.invoiceDate to LocalDate.now().toString(), R.id.serialNumber to "CF12-0001")
        form.pickPlace()
        form.click(R.id.actionAddProduct)
        // The product picker's answer nests a Bundle holding the list under "intent_extra_data"
        // inside the result Intent, also under "intent_extra_data".
        val pick = shadowOf(form).nextStartedActivityForResult.intent
        val picked = arrayListOf(ProductListItem(20, 2, 2001, 32990.0, "Washing machines", "Front load 7 kg"))
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK,
            Intent().putExtra("intent_extra_data", Bundle().apply { putParcelableArrayList("intent_extra_data", picked) }))
        attachBill(form)

        form.click(R.id.actionSubmit)
        // CF12-0001 is already among the server's sold serials, so the first submit must be
        // refused with a dialog.
        waitFor { latestDialogText() == "Serial number CF12-0001 is already sold" }
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        form.fill(R.id.serialNumber to "WH25-0001")
        form.click(R.id.actionSubmit)
        waitFor { latestDialogText() == form.getString(R.string.message_installation_required) }
        // Answering the installation prompt negatively, then pressing the positive button of the
        // dialog that follows, closes the sale without an installation request.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE)
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(form.isFinishing)
        val customer = server.records(103, "isd_customers").last()
        assertEquals("Anand Shetty", customer["business_name"].asString)
        // Matching on business_id keeps an order of another customer from satisfying the check.
        assertEquals("WH25-0001", server.records(103, "isd_orders").last { it["business_id"] == customer["business_id"] }["serial_no"].asString)
    }

    @Test
    fun previousInvoicesShowTheirProductsAndLeadToTheServiceRequests() {
        val screen = open<ISDAddCustomerActivity>(Bundle().apply {
            putString("action", "action_invoices")
            putString("business_id", "6001")
            putString("intent_extra_key_1", "Lata Menon")
            putParcelableArrayList("intent_extra_data", arrayListOf<ProductListItem>())
        })
        val invoices = screen.findViewById<RecyclerView>(R.id.selectedPdtList)
        waitFor { "INV-2211" in invoices.texts() }
        // Clicking the first invoice row shows its products, each as "description - price".
        invoices.layoutManager!!.findViewByPosition(0)!!.performClick()
        assertTrue("Ceiling fan 1200 mm - 5200.0" in invoices.texts())
        screen.click(R.id.actionEnd)
        assertEquals(InstallationDetailsActivity::class.java.name, shadowOf(screen).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun installationRequestForAProductThatNeedsIt() {
        // The server gets an order whose product belongs to a group that needs installation.
        server.records(103, "isd_orders") += JsonParser.parseString("""{"order_id": "7002", "business_id": 6001, "invoice_no": "INV-3200",
            "invoice_date": "2026-12-01", "serial_no": "AC15-0002", "productList": [{"product_id": 2201, "group_id": 22,
            "group_name": "Air conditioners", "material_description": "Split 1.5 t", "price": 34990.0, "item": 1}]}""").asJsonObject
        val screen = open<ProductInstallationRequestActivity>(Bundle().apply {
            for ((k, v) in listOf("intent_extra_key_1" to "Lata Menon", "business_id" to "6001", "order_id" to "7002", "name" to "Lata Menon",
                    "city" to "Bengaluru", "sales_district" to "Bengaluru Urban", "state" to "Karnataka", "dop" to "2026-12-01")) putString(k, v)
            putParcelableArrayList("intent_extra_data", arrayListOf(ProductListItem(22, 1, 2201, 34990.0, "Air conditioners", "Split 1.5 t")))
        })
        val groups = screen.findViewById<RecyclerView>(R.id.selectedPdtList)
        waitFor { "Air conditioners" in groups.texts() }
        groups.layoutManager!!.findViewByPosition(0)!!.performClick()
        // Called only for its side effect of laying out the list, so the expanded row's nested
        // list exists.
        groups.texts()
        val row = groups.findViewById<RecyclerView>(R.id.productSubCategoryList).also { it.texts() }.getChildAt(0)
        row.findViewById<View>(R.id.title).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 0)
        for ((id, value) in listOf(R.id.address to "4 Lavelle Road", R.id.postalCode to "560001", R.id.country to "India"))
            row.findViewById<EditText>(id).setText(value)
        // Checking installation required raises a confirmation, and its positive button sends the
        // request.
        row.findViewById<View>(R.id.checkBoxInstallationRequired).performClick()
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitFor { latestDialogText()?.startsWith("Installation request SR-100001") == true }
        // The stored address is the typed street followed by the city passed in the extras.
        assertTrue(server.records(103, "isd_service_requests").single()["address"].asString.startsWith("4 Lavelle Road, Bengaluru"))
    }

    @Test
    fun serviceRequestStatus() {
        server.records(103, "isd_service_requests") += JsonParser.parseString("""{"sr_code": "SR-100007", "business_id": 6001, "order_id": "7001",
            "product_id": 903, "group_name": "Fans", "material_description": "Ceiling fan 1200 mm", "address": "MG Road",
            "created": "${LocalDate.now()}"}""").asJsonObject
        val screen = open<InstallationDetailsActivity>(Bundle().apply {
            putString("intent_extra_key_1", "Lata Menon")
            putString("business_id", "6001")
        })
        val list = screen.findViewById<RecyclerView>(R.id.selectedPdtList)
        waitFor { "SR-100007" in list.texts() }
        list.layoutManager!!.findViewByPosition(0)!!.performClick()
        // The status line pads its label with spaces, so it is matched exactly as shown.
        waitFor { latestDialogText()?.contains("Status             : Open") == true }
    }

    /** The code in the camera's picture comes back; a picture without one gives no result. */
    @Test
    fun scannerReadsTheCodeInThePicture() {
        // A picture holding a QR code must come back as its text, and a blank 200 by 200 bitmap
        // must give no result extra, which is why null is expected.
        for ((picture, expected) in listOf(qr("TEZ-902-WH25-0002") to "TEZ-902-WH25-0002", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888) to null)) {
            val scanner = Robolectric.buildActivity(BarCodeScanActivity::class.java).setup().get()
            val camera = shadowOf(scanner).nextStartedActivityForResult.intent
            assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
            shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("data", picture))
            assertTrue(scanner.isFinishing)
            // resultIntent may be absent, and the safe call turns that case into null.
            assertEquals(expected, shadowOf(scanner).resultIntent?.getStringExtra("intent_extra_data"))
        }
        // The toast is the one from the blank picture, the last one run.
        assertEquals(app.getString(R.string.error_no_code_found), ShadowToast.getTextOfLatestToast())
    }

    private fun qr(text: String): Bitmap {
        // bits[x, y] reads column x and row y of the matrix, and the matrix matches the bitmap's
        // 200 by 200 pixels, so one pass copies it.
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        return Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until 200) for (y in 0 until 200) setPixel(x, y, if (bits[x, y]) Color.BLACK else Color.WHITE)
        }
    }

    /** Opens a menu entry of the ISD main screen; its list. */
    private fun menuScreen(title: Int): RecyclerView = openFromMenu(title).findViewById(R.id.distributorList)

    /**
     * setup() runs the lifecycle up to resume, and idle() then drains the work that startup
     * posted.
     */
    private inline fun <reified A : Activity> open(extras: Bundle): A =
        Robolectric.buildActivity(A::class.java, Intent(app, A::class.java).putExtras(extras)).setup().get().also { idle() }

    /**
     * Only sets the text and does not idle, so a click or a wait must follow.
     */
    private fun Activity.fill(vararg fields: Pair<Int, String>) = fields.forEach { (id, value) -> findViewById<EditText>(id).setText(value) }

    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        // Idling after the click lets the handlers' posted work run before the caller checks
        // anything.
        idle()
    }

    /** Bengaluru's office, its district (once loaded) and Karnataka, picked from their lists. */
    private fun Activity.pickPlace() {
        // Items are office 2, district 0 and state 1, and the district list fills only after an
        // office is chosen.
        for ((field, item) in listOf(R.id.salesOffice to 2, R.id.salesDistrict to 0, R.id.stateProvince to 1)) {
            // The field is clicked again on each poll until a showing AlertDialog with a list view
            // appears, which covers lists still loading.
            waitFor {
                click(field)
                (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it.listView != null } != null
            }
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, 0)
            // Idling lets the pick's effects, such as loading the district list, run before the
            // next field.
            idle()
        }
    }

    /** Clicks a view of the step shown (earlier steps stay, hidden, in the same container). */
    private fun Activity.clickInStep(id: Int) {
        (this as androidx.fragment.app.FragmentActivity).supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
            .requireView().findViewById<View>(id).performClick()
        // Only the fragment now in the container is searched, so an id reused by a hidden earlier
        // step cannot be hit.
        idle()
    }

    /** Answers the scanner started by the current step with `code`. */
    private fun scan(steps: Activity, code: String) {
        // Clicking the photo holder makes the step start the scanner for a result.
        steps.click(R.id.bgPhotoHolder)
        val scanner = shadowOf(steps).nextStartedActivityForResult.intent
        // The code is handed back the way BarCodeScanActivity returns it, so the scanner itself
        // never runs here.
        shadowOf(steps).receiveResult(scanner, Activity.RESULT_OK, Intent().putExtra("intent_extra_data", code))
    }

    /** Picks a bill photo from the system picker that the form opens. */
    private fun attachBill(form: Activity) {
        form.click(R.id.billPhoto)
        // The bill is a 64-byte file in the cache directory, passed back to the form as a file
        // Uri.
        val bill = File(app.cacheDir, "bill.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        shadowOf(form).receiveResult(shadowOf(form).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(bill)))
    }

    /** The texts of a view's TextViews, one a line; a list is laid out first so its rows exist. */
    private fun View.texts(): String {
        if (this is RecyclerView) {
            // The list is measured 1000 px wide and at most 4000 px tall, so only rows that fit in
            // that height are bound and read.
            measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
            layout(0, 0, 1000, 4000)
        }
        // EditTexts and Buttons are TextViews, so their text is included, and nested lists reached
        // by the recursion are laid out too.
        return when (this) {
            is TextView -> text.toString()
            is ViewGroup -> (0 until childCount).joinToString("\n") { getChildAt(it).texts() }
            else -> ""
        }
    }

    companion object {
        const val ISD = "9800000003"
    }
}
