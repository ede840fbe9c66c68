/*
 * Checks order taking under Robolectric against the StubServer, with the device placed at a fixed
 * GPS fix. The tests cover placing an order through the pick and confirmation fragments, refusing
 * an empty order in the app and at the server, and finding a dealer by search. They also cover
 * finding orders and meetings by day in the history. The helpers lay lists out at 720 by 2400
 * pixels so rows exist to read and tap. They start each next screen from the intent the previous
 * one queued, so extras pass along as on a device.
 */
package com.lorriro.tez.screen.ui.general

import android.Manifest
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonParser
import com.lorriro.tez.R
import com.lorriro.tez.ServerTest
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.CreateOrderRequest
import com.lorriro.tez.model.ProductListItem
import com.lorriro.tez.screen.activity.general.CustomerDetailActivity
import com.lorriro.tez.screen.activity.general.NewOrderActivity
import com.lorriro.tez.screen.activity.general.OrderMeetingDetailsActivity
import com.lorriro.tez.screen.activity.general.OrderMeetingListActivity
import com.lorriro.tez.screen.activity.general.PickCustomerActivity
import com.lorriro.tez.screen.main.MainActivity
import com.lorriro.tez.screen.ui.general.neworder.NewOrderFragment
import com.lorriro.tez.screen.ui.general.productconfirmation.ProductConfirmationFragment
import com.lorriro.tez.util.DateUtil
import com.lorriro.tez.util.PrefHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException
import java.time.Duration

class OrderTest : ServerTest() {

    @Before
    fun placeDevice() {
        // The fix of 18.52, 73.85 is what an order's lat must carry.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 18.52; longitude = 73.85; time = System.currentTimeMillis() })
    }

    /** The rows a list under [root] shows, laid out as on a screen. */
    private fun rows(root: View, list: Int): List<View> = root.findViewById<RecyclerView>(list).run {
        // Exact 720 by 2400 specs make the list create all the rows that fit, which are then read
        // in screen order.
        measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
        layout(0, 0, 720, 2400)
        (0 until childCount).map { getChildAt(it) }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /**
     * single() throws unless exactly one fragment of type T is attached, so a test fails when the
     * expected fragment is not the one showing.
     */
    private inline fun <reified T> FragmentActivity.screen() = supportFragmentManager.fragments.filterIsInstance<T>().single()

    /**
     * Builds whichever activity the intent's component names, so a queued intent can be replayed
     * as is. The caller's T must match that class.
     */
    private fun <T : FragmentActivity> start(intent: Intent): T =
        @Suppress("UNCHECKED_CAST") Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    /** The new order for Kulkarni Hardware, as its details screen starts it, showing the first division's products. */
    private fun newOrder(): NewOrderActivity {
        // Extras as the customer details screen passes them for a new order from a dealer, with
        // customer 1002.
        val extras = Bundle().apply {
            putInt("customer_id", 1002)
            putString("action", "ACTION_VIEW_DEALER")
            putString("intent_extra_key_1", "Kulkarni Hardware")
            putString("action_source", "ACTION_NEW_ORDER")
        }
        val activity = start<NewOrderActivity>(Intent(app, NewOrderActivity::class.java).putExtras(extras))
        val pick = activity.screen<NewOrderFragment>().requireView()
        // Categories appear first; the division dialog is opened only after they do.
        waitFor { rows(pick, R.id.productCategory).isNotEmpty() }
        pick.findViewById<View>(R.id.materialGroup).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        // Picking division entry 0 loads its products, which the tests tap on.
        waitFor { rows(pick, R.id.productSubCategory).isNotEmpty() }
        return activity
    }

    @Test
    fun placeAnOrderOfTwoProductsWithAQuantityChangedOnConfirmation() {
        signIn()
        val activity = newOrder()
        val pick = activity.screen<NewOrderFragment>().requireView()
        // One tap on each product's plus button gives every product 1 unit.
        rows(pick, R.id.productSubCategory).forEach { it.findViewById<View>(R.id.productIncrement).performClick() }
        pick.findViewById<View>(R.id.actionSubmit).performClick()
        val confirm = activity.screen<ProductConfirmationFragment>().requireView()
        // A group header, then its two products.
        rows(confirm, R.id.productConfirmationList)[2].findViewById<View>(R.id.productIncrement).performClick()
        confirm.findViewById<View>(R.id.actionSubmit).performClick()

        waitFor { activity.isFinishing }
        val order = server.records(101, "orders").last()
        assertEquals(1002, order["business_id"].asInt)
        assertEquals(listOf(2001 to 1, 2002 to 2), order["productList"].asJsonArray.map { it.asJsonObject["product_id"].asInt to it.asJsonObject["item"].asInt })
        assertEquals(18.52, order["lat"].asDouble, 1e-6)
        // The toast is taken from the server's answer after the screen finishes.
        assertEquals("Order 2 placed for Kulkarni Hardware", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anOrderWithNothingToOrderIsRefused() {
        signIn()
        val activity = newOrder()
        val pick = activity.screen<NewOrderFragment>().requireView()
        // Submitting with no product picked is refused by toast, before anything is sent.
        pick.findViewById<View>(R.id.actionSubmit).performClick()
        assertEquals("Please select products", ShadowToast.getTextOfLatestToast())

        rows(pick, R.id.productSubCategory)[0].findViewById<View>(R.id.productIncrement).performClick()
        pick.findViewById<View>(R.id.actionSubmit).performClick()
        val confirm = activity.screen<ProductConfirmationFragment>().requireView()
        // Row 1 is the only product; decrementing it to 0 makes the confirmation refuse with its
        // own toast.
        rows(confirm, R.id.productConfirmationList)[1].findViewById<View>(R.id.productDecrement).performClick()
        confirm.findViewById<View>(R.id.actionSubmit).performClick()
        assertEquals("Please select product quantity", ShadowToast.getTextOfLatestToast())

        // Sent directly, an empty product list is refused by the server with 400, and the stored
        // orders stay at the one already there.
        val empty = CreateOrderRequest(101, 1002, 18.52, 73.85, emptyList())
        val refused = assertThrows(HttpException::class.java) {
            ApiServiceInterface.create(app).submitOrder(PrefHelper.getToken(app)!!.accessToken, empty).blockingFirst()
        }
        assertEquals(400, refused.code())
        assertEquals(1, server.records(101, "orders").size)
    }

    @Test
    fun pickADealerBySearchToOrderFrom() {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        rows(main.window.decorView, R.id.menuList).first { text(it, R.id.title) == main.getString(R.string.menu_orders) }.performClick()
        idle()
        // The orders screen's create button starts the customer picker, which lists 12 customers
        // once loaded.
        main.findViewById<View>(R.id.createOrder).performClick()
        val pick = start<PickCustomerActivity>(shadowOf(main).nextStartedActivity)
        waitFor { rows(pick.window.decorView, R.id.customerList).size == 12 }
        // The "a" and "hardware" searches are both held and answered in turn, and only the later
        // one's single match must show.
        onSlowNetwork { search(pick.window.decorView, "a", "hardware") }
        assertEquals(1, rows(pick.window.decorView, R.id.customerList).size)

        pick.findViewById<EditText>(R.id.searchField).setText("kulkarni")
        // Idles for the 500 ms wait; waitFor then idles on until the answer has arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        waitFor { rows(pick.window.decorView, R.id.customerList).size == 1 }
        rows(pick.window.decorView, R.id.customerList)[0].performClick()

        // Tapping the match starts the dealer's details with customer 1002 and the order source.
        val detail = shadowOf(pick).nextStartedActivity
        assertEquals(CustomerDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(1002, detail.getIntExtra("customer_id", 0))
        assertEquals("ACTION_VIEW_DEALER", detail.getStringExtra("action"))
        assertEquals("action_source_order", detail.getStringExtra("action_source"))
    }

    @Test
    fun findAnOrderAndAMeetingByDateInTheHistory() {
        signIn()
        // Today an order and a meeting at Kulkarni Hardware; the seed has an order of Dec 01 elsewhere.
        val api = ApiServiceInterface.create(app)
        val token = PrefHelper.getToken(app)!!.accessToken
        // Sends today's order and meeting directly, so the history has entries for the current
        // day.
        api.submitOrder(token, CreateOrderRequest(101, 1002, 18.52, 73.85, listOf(ProductListItem(22, 1, 2201)))).blockingFirst()
        api.sendMeeting(token, JsonParser.parseString("""{"user_id": 101, "business_id": "1002", "type": "dealer",
            "location_name": "11 Station Road, Pune", "outcome_id": [1], "lat": 18.52, "lon": 73.85}""").asJsonObject).blockingFirst()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        rows(main.window.decorView, R.id.menuList).first { text(it, R.id.title) == main.getString(R.string.menu_orders) }.performClick()
        idle()
        waitFor { rows(main.window.decorView, R.id.orderList).size == 2 }
        // Newest first: today's order, formatted as the list formats it, then the seeded older
        // one.
        assertEquals(listOf(DateUtil.formatDate("MMM dd , yyyy"), "Dec 01 , 2026"),
            rows(main.window.decorView, R.id.orderList).map { text(it, R.id.orderDate) })

        // The toolbar calendar, on today, opens the customers of the day.
        main.findViewById<View>(R.id.actionEnd).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the date picker on its preset day opens the list of customers with orders or
        // meetings that day.
        idle()
        val day = start<OrderMeetingListActivity>(shadowOf(main).nextStartedActivity)
        waitFor { rows(day.window.decorView, R.id.orderCustomerList).isNotEmpty() }
        val customer = rows(day.window.decorView, R.id.orderCustomerList).single()
        // One customer, with today's order and meeting counted.
        assertEquals(listOf("Kulkarni Hardware", "1 order(s)", "1 meeting(s)"),
            listOf(R.id.customerName, R.id.orderCount, R.id.meetingCount).map { text(customer, it) })
        customer.findViewById<View>(R.id.swipe).performClick()

        val details = start<OrderMeetingDetailsActivity>(shadowOf(day).nextStartedActivity)
        // The pager gets its adapter once the day's details have loaded.
        waitFor { details.findViewById<ViewPager>(R.id.viewPager).adapter != null }
        val pager = details.findViewById<ViewPager>(R.id.viewPager)
        // Measuring the pager and idling creates its pages, so page 0 holds the order and page 1
        // the meetings.
        pager.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
        idle()
        val ordered = rows(pager.getChildAt(0), R.id.productConfirmationList)
        // Row 0 is the category header and row 1 the ordered product, with a count of 1.
        assertEquals(listOf("Air conditioners", "Split 1.5 t"), listOf(text(ordered[0], R.id.productCategoryName), text(ordered[1], R.id.productName)))
        assertEquals("1", text(ordered[1], R.id.productCount))
        // The meeting row shows the outcome's text in its location view.
        assertEquals("Order discussed", text(rows(pager.getChildAt(1), R.id.meetingList).single(), R.id.location))
    }
}
