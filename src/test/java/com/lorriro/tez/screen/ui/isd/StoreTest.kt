/*
 * Exercises the ISD store, sales upload, web view and inventory screens against the server's
 * records for user 103. Helpers sign in and open a menu entry or the display form directly. Tests
 * then drive the views, answer the camera, picker and scanner intents through shadows, and read
 * the stored records afterwards. The nested Files provider gives picked content URIs a name and a
 * type, while their content is registered on the shadow resolver. Inventory tests first rewrite
 * the date of the last stock update, which decides whether a reminder alarm is scheduled.
 */
package com.lorriro.tez.screen.ui.isd

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.lorriro.tez.R
import com.lorriro.tez.ServerTest
import com.lorriro.tez.model.Hygiene
import com.lorriro.tez.model.ProductCategoryData
import com.lorriro.tez.model.ProductGroupItem
import com.lorriro.tez.model.ProductSubCategory
import com.lorriro.tez.screen.activity.general.BarCodeScanActivity
import com.lorriro.tez.screen.activity.general.NewOrderActivity
import com.lorriro.tez.screen.activity.isd.ISDEditInventoryActivity
import com.lorriro.tez.screen.main.MainActivity
import com.lorriro.tez.screen.ui.isd.inventory.InventoryFragment
import com.lorriro.tez.screen.ui.isd.productconfirmation.ISDProductConfirmationFragment
import com.lorriro.tez.screen.ui.isd.store.AddVGDisplayActivity
import com.lorriro.tez.screen.ui.isd.store.ProductsDialogFragment
import com.lorriro.tez.screen.ui.isd.store.VGDisplayViewModel
import com.lorriro.tez.screen.ui.isd.store.VGSalesFragment
import com.lorriro.tez.stub.TIME
import com.lorriro.tez.util.PrefHelper
import kotlinx.android.synthetic.main.add_v_g_display_activity.*
import kotlinx.android.synthetic.main.v_g_sales_fragment.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDateTime

class StoreTest : ServerTest() {

    /**
     * Signs in first, so that the ISD entries are present in the menu.
     */
    private fun isdMenu(title: Int): MainActivity {
        signIn(ISD)
        return openFromMenu(title)
    }

    /**
     * Camera permission is granted before the form is built. The form is opened directly rather
     * than from a menu, then idled once so its first loads start.
     */
    private fun displayForm(extras: Bundle): AddVGDisplayActivity {
        signIn(ISD)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        return Robolectric.buildActivity(AddVGDisplayActivity::class.java, Intent(app, AddVGDisplayActivity::class.java).putExtras(extras))
            .setup().get().also { idle() }
    }

    @Test
    fun storeListsTheDisplayRecordsAndOpensOneForEditing() {
        val main = isdMenu(R.string.menu_store)
        val list = main.findViewById<RecyclerView>(R.id.vgDisplayList)
        waitFor { list.adapter?.itemCount == 1 }
        // measure(0, 0) is UNSPECIFIED in both directions; the 600×1000 layout that follows
        // creates the rows, so getChildAt(0) exists.
        list.measure(0, 0); list.layout(0, 0, 600, 1000)
        assertEquals("Front load 7 kg", list.getChildAt(0).findViewById<TextView>(R.id.tvProduct).text)
        list.getChildAt(0).findViewById<android.view.View>(R.id.ic_edit).performClick()

        val form = shadowOf(main).nextStartedActivity
        assertEquals(AddVGDisplayActivity::class.java.name, form.component!!.className)
        // The form gets edit=true and the record's Hygiene object, serialized under "data" inside
        // a "bundle" extra; the seeded record has id 1.
        assertEquals(true, form.getBooleanExtra("edit", false))
        assertEquals(1, (form.getBundleExtra("bundle")!!.getSerializable("data") as Hygiene).id)
    }

    @Test
    fun newDisplayRecordIsSavedWithItsPhoto() {
        val form = displayForm(Bundle().apply { putBoolean("edit", false) })
        form.productGroup.performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 0, 0)
        // The group's products arrive asynchronously in the form's view model. Waiting on that
        // LiveData keeps the product dialog from opening empty.
        waitFor { ViewModelProviders.of(form).get(VGDisplayViewModel::class.java).productResponse.value != null }
        form.productName.performClick()
        idle()
        // The product chooser is a dialog fragment tagged "products"; its list is laid out by hand
        // before row 1 is clicked.
        val dialog = form.supportFragmentManager.findFragmentByTag("products") as ProductsDialogFragment
        val products = dialog.requireView().findViewById<RecyclerView>(R.id.vgDisplayList).apply { measure(0, 0); layout(0, 0, 600, 1000) }
        products.getChildAt(1).performClick()
        idle()
        assertEquals("Front load 8 kg", form.productName.text.toString())
        form.units.setText("3")
        form.photo.performClick()
        val camera = shadowOf(form).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera result is a 40×30 thumbnail bitmap under the "data" extra.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)))
        form.actionSubmit.performClick()

        waitFor { form.isFinishing }
        val record = server.records(103, "hygiene").last()
        assertEquals(2002, record["product_id"].asInt)
        assertEquals(3, record["value"].asInt)
        // The photo is stored under a generated file name, and the record keeps that name as its
        // only image.
        assertEquals("vg_display_1.jpg", record["images"].asJsonArray.single().asString)
    }

    @Test
    fun editedDisplayRecordTakesTheScannedProductAndIsUpdatedNotDuplicated() {
        // Matches the server's record with id 1, so saving must update that record rather than add
        // a new one.
        val seeded = Hygiene(1, "Front load 7 kg", 2001, 20, "Washing machines", 2)
        val form = displayForm(Bundle().apply {
            putBoolean("edit", true)
            putBundle("bundle", Bundle().apply { putSerializable("data", seeded) })
        })
        assertEquals("Washing machines", form.productGroup.text.toString())
        form.actionScan.performClick()
        val scan = shadowOf(form).nextStartedActivity
        assertEquals(BarCodeScanActivity::class.java.name, scan.component!!.className)
        shadowOf(form).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("intent_extra_data", "TEZ-903-CF12-0002"))
        // The scanned code's product lookup is asynchronous, so the test waits for the name field
        // to change.
        waitFor { form.productName.text.toString() == "Ceiling fan 1200 mm" }
        form.units.setText("5")
        form.actionSubmit.performClick()

        waitFor { form.isFinishing }
        // single() proves the edit did not create a second record.
        val record = server.records(103, "hygiene").single()
        assertEquals(1, record["id"].asInt)
        assertEquals(903, record["product_id"].asInt)
        assertEquals(5, record["value"].asInt)
    }

    /** Main → Store → the sales tab, with the storage permission the picker asks for. */
    private fun salesTab(): Pair<MainActivity, VGSalesFragment> {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = isdMenu(R.string.menu_store)
        // Page 1 of the store pager is the sales tab; its fragment is among the store fragment's
        // children, not the activity's.
        main.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        idle()
        val store = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
        return main to store.childFragmentManager.fragments.filterIsInstance<VGSalesFragment>().single()
    }

    /** Picks a file as the system picker would answer, named and typed by [Files]. */
    private fun pick(main: MainActivity, sales: Fragment, name: String) {
        // The URI lives under the test authority, so the Files provider answers its name from the
        // last path segment and its type from the extension.
        val uri = Uri.parse("content://${Files.AUTHORITY}/$name")
        // Content is registered on the shadow resolver, so reading any of these URIs gives the
        // same small CSV whatever its name.
        shadowOf(app.contentResolver).registerInputStream(uri, "month,units\n11,4\n".byteInputStream())
        // The photo holder is clicked only while it is visible; otherwise the add-files button
        // opens the picker. Because performClick returns a non-null Boolean, the fallback runs
        // only when the holder is hidden.
        sales.requireView().bgPhotoHolder.takeIf { it.visibility == android.view.View.VISIBLE }?.performClick()
            ?: sales.requireView().addFiles.performClick()
        val picker = shadowOf(main).nextStartedActivity
        // The picker is wrapped in a chooser, so the GET_CONTENT request is the inner intent under
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, (picker.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
        // The result goes straight to the fragment with its own request code, bypassing the
        // activity.
        sales.onActivityResult(VGSalesFragment.PICK_FILE_RESULT_CODE, Activity.RESULT_OK,
            Intent().setData(uri))
    }

    private fun pickMonth(sales: Fragment) {
        sales.requireView().calendar.performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2026, 10, 1) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("11/2026", sales.requireView().calendar.text.toString())
    }

    @Test
    fun monthSalesFileIsUploaded() {
        // Registers the provider under its authority, so the resolver's query and getType calls
        // for picked URIs reach it.
        Robolectric.setupContentProvider(Files::class.java, Files.AUTHORITY)
        val (main, sales) = salesTab()
        pickMonth(sales)
        pick(main, sales, "sales-nov.csv")
        sales.requireView().actionSubmit.performClick()

        waitFor { ShadowToast.getTextOfLatestToast() == "Sales records uploaded" }
        val upload = server.records(103, "sales_files").single()
        assertEquals(11, upload["month"].asInt)
        assertEquals("sales-nov.csv", upload["files"].asJsonArray.single().asString)
        // The holder is visible after the upload, so the next pick would go through it.
        assertEquals(android.view.View.VISIBLE, sales.requireView().bgPhotoHolder.visibility)
    }

    @Test
    fun salesUploadNeedsAMonthAndADocument() {
        Robolectric.setupContentProvider(Files::class.java, Files.AUTHORITY)
        val (main, sales) = salesTab()
        // Submitting with neither a month nor a file gives both complaints: an error on the month
        // field and a toast.
        sales.requireView().actionSubmit.performClick()
        assertEquals(app.getString(R.string.error_required), sales.requireView().calendar.error)
        assertEquals("Please add a file", ShadowToast.getTextOfLatestToast())

        pickMonth(sales)
        // Any name that is not .csv gets the provider's octet-stream type, and the tab refuses
        // that file by name.
        pick(main, sales, "setup.exe")
        sales.requireView().actionSubmit.performClick()
        // Waits for a toast other than the earlier one, since the refusal arrives later.
        waitFor { ShadowToast.getTextOfLatestToast() != "Please add a file" }
        assertEquals("setup.exe: only documents, sheets and images are taken", ShadowToast.getTextOfLatestToast())
        assertEquals(0, server.records(103, "sales_files").size)
    }

    @Test
    fun degreedResumesAtTheLastPageAndKeepsWhereTheUserIs() {
        // A saved page address is set before the screen opens, so it becomes the first page
        // loaded.
        PrefHelper.setLastUrlDegreed(app, "https://degreed.com/pathway/abc")
        val main = isdMenu(R.string.menu_degreed)
        val web = main.findViewById<WebView>(R.id.webView)
        assertEquals("https://degreed.com/pathway/abc", shadowOf(web).lastLoadedUrl)
        web.loadUrl("https://degreed.com/pathway/xyz")
        // onPause is called on the fragment directly; it stores the web view's current page, which
        // is the one loaded last.
        main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.onPause()
        assertEquals("https://degreed.com/pathway/xyz", PrefHelper.getLastUrlDegreed(app))
    }

    private fun inventory(lastUpdated: LocalDateTime): MainActivity {
        // The last stock update's date is rewritten with TIME before the screen opens, so the
        // screen reads this age on its first load.
        server.records(103, "stock_updates").last().addProperty("date", lastUpdated.format(TIME))
        return isdMenu(R.string.nav_inventory).also { main -> waitFor { main.findViewById<TextView>(R.id.shopName).text.isNotEmpty() } }
    }

    @Test
    fun stockEditedFromTheInventoryIsUpdatedWithItsRemark() {
        // Three days old; the stale-stock test uses 31 days and expects an alarm, while this one
        // expects none.
        val main = inventory(LocalDateTime.now().minusDays(3))
        assertEquals("Tez Home Store, MG Road", main.findViewById<TextView>(R.id.shopName).text)
        assertEquals("Bengaluru, Karnataka", main.findViewById<TextView>(R.id.location).text)
        // actionEnd shows the last update's remark in a dialog.
        main.findViewById<android.view.View>(R.id.actionEnd).performClick()
        assertEquals("Counted after the festive sale", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogContent).text.toString())
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)

        main.findViewById<android.view.View>(R.id.editDistributor).performClick()
        val request = shadowOf(main).nextStartedActivity
        val edit = Robolectric.buildActivity(ISDEditInventoryActivity::class.java, request).setup().get()
        val rows = edit.findViewById<RecyclerView>(R.id.productConfirmationList)
        waitFor { rows.adapter?.itemCount == 4 }
        rows.measure(0, 0); rows.layout(0, 0, 600, 3000)
        // The typed count in row 1 is committed by sending the DONE editor action, as the keyboard
        // would.
        rows.getChildAt(1).findViewById<EditText>(R.id.showRoomproductCount).apply { setText("6"); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        edit.findViewById<android.view.View>(R.id.actionSubmit).performClick()
        assertEquals(true, edit.isFinishing)
        // The edit result is handed back to the main screen, which then asks for a remark in a
        // dialog.
        shadowOf(main).receiveResult(request, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        idle()
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.dialogContent).setText("Recounted")
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)

        // The details child fragment is replaced after the update. The wait looks for a different
        // instance, then the size check proves the old one was not kept.
        val details = (main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as InventoryFragment).childFragmentManager
        val before = details.fragments.single()
        waitFor { ShadowToast.getTextOfLatestToast() == "Stock updated" && details.fragments.last() !== before }
        assertEquals(1, details.fragments.size)
        assertEquals(6, server.records(103, "stock").first { it["product_id"].asInt == 2001 }["quantity"].asInt)
        assertEquals("Recounted", server.records(103, "stock_updates").last()["remark"].asString)
        // Stock updated three days ago schedules no reminder.
        assertNull(shadowOf(main.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
    }

    @Test
    fun stockPickedThroughTheOrderStepsIsConfirmedWithItsCounts() {
        val main = inventory(LocalDateTime.now().minusDays(3))
        main.findViewById<android.view.View>(R.id.addDistributor).performClick()
        val request = shadowOf(main).nextStartedActivity
        // addDistributor opens the order steps in the mode that picks ISD products.
        assertEquals("ACTION_PICK_ISD_PRODUCTS", request.getStringExtra("action_source"))
        val pick = Robolectric.buildActivity(NewOrderActivity::class.java, request).setup().get()
        val washer = ProductSubCategory().apply { groupId = 20; groupName = "Washing machines"; productId = 2003; quantity = 2 }
        // The pick is handed over directly: a group header item and one product item with quantity
        // 2, as the order steps would pass them.
        pick.onActionPerformed("ACTION_PICK_ISD_PRODUCTS", listOf(ProductCategoryData(1, ProductGroupItem().apply { groupId = 20 }, null),
            ProductCategoryData(2, null, washer)))
        val confirm = pick.supportFragmentManager.findFragmentByTag("confirm") as ISDProductConfirmationFragment
        confirm.requireView().findViewById<android.view.View>(R.id.actionSubmit).performClick()
        shadowOf(main).receiveResult(request, shadowOf(pick).resultCode, shadowOf(pick).resultIntent)
        idle()
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)

        waitFor { ShadowToast.getTextOfLatestToast() == "Stock updated" }
        // The picked quantity of 2 is stored as that product's stock.
        assertEquals(2, server.records(103, "stock").single { it["product_id"].asInt == 2003 }["quantity"].asInt)
    }

    @Test
    fun staleStockSchedulesTheReminderThatPostsIt() {
        val main = inventory(LocalDateTime.now().minusDays(31))
        val alarm = shadowOf(main.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        // Firing the alarm's PendingIntent by hand runs the reminder, which posts exactly one
        // notification.
        alarm.operation!!.send()
        idle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Stocks need to be Updated!", posted.extras.getString(Notification.EXTRA_TITLE))
    }

    /** The picked files' names and types, as a document provider gives them. */
    class Files : ContentProvider() {
        override fun onCreate() = true
        /**
         * Only names ending in .csv get text/csv; every other name gets application/octet-stream.
         */
        override fun getType(uri: Uri) = if (uri.toString().endsWith(".csv")) "text/csv" else "application/octet-stream"
        /**
         * Whatever columns are asked for, one row comes back, with the display name taken from the
         * URI's last path segment.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        /**
         * Insert returns null and delete and update report zero rows; the tests only read from
         * this provider.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

        companion object {
            const val AUTHORITY = "com.lorriro.tez.test.files"
        }
    }

    companion object {
        /**
         * The same sign-in number as ISDSalesTest's ISD constant.
         */
        const val ISD = "9800000003"
    }
}
