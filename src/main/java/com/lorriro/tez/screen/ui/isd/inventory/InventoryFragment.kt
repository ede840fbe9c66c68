/*
 * Loads an inventory through InventoryViewModel and shows it as a shop header plus an embedded
 * product-confirmation fragment of grouped products. onCreate obtains the view model, and
 * onViewCreated wires the buttons and observers and then starts the first fetch. Each inventory
 * response stores the list, swaps the child fragment, fills the header and may schedule a
 * stale-stock reminder. The add and edit buttons launch activities with extras built from the
 * latest response. A returned product list is sent back as JSON after a remark dialog, and a
 * successful update triggers a refetch. A user role of 3 selects the ISD variants throughout.
 */
package com.lorriro.tez.screen.ui.isd.inventory

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.core.app.NotificationCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorriro.tez.R
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.model.ProductCategoryData
import com.lorriro.tez.model.ProductGroupItem
import com.lorriro.tez.model.ProductListItem
import com.lorriro.tez.model.ProductSubCategory
import com.lorriro.tez.model.isd.InventoryItem
import com.lorriro.tez.receivers.NotificationBroadCastReciever
import com.lorriro.tez.screen.activity.general.NewOrderActivity
import com.lorriro.tez.screen.activity.isd.ISDEditInventoryActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.screen.ui.general.productconfirmation.ProductConfirmationFragment
import com.lorriro.tez.screen.ui.isd.productconfirmation.ISDProductConfirmationFragment
import com.lorriro.tez.util.DateUtil
import com.lorriro.tez.util.PrefHelper
import com.lorriro.tez.util.Util
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezButton
import com.lorriro.tez.widget.TezTextView

import java.util.Calendar

/**
 * Acts as the single click listener for the add, edit and lookup buttons; onClick dispatches on
 * the view id.
 */
class InventoryFragment : TezFragment(), View.OnClickListener {

    /**
     * Used both as the builder's channel and as the id of the channel created on Android O and
     * later.
     */
    val NOTIFICATION_CHANNEL_ID = "10001"
    /**
     * Only passed to the builder constructor; setChannelId replaces it straight after.
     */
    private val default_notification_channel_id = "default"
    /**
     * Assigned in onCreate; extras, fetches and onDestroy all assume it is already set.
     */
    private lateinit var inventoryViewModelISD: InventoryViewModel
    /**
     * Replaced with the product list of each inventory response.
     */
    private var productList: ArrayList<ProductSubCategory>? = null


    companion object {
        fun newInstance() = InventoryFragment()
    }

    override fun onClick(v: View?) {
        // v!! throws if the click arrives with a null view.
        when (v!!.id) {
            R.id.addDistributor -> {
                // Extras are built at click time, so if no response has arrived yet they carry no
                // product_list.
                NewOrderActivity.startActivityForResult(this, activity!!, extras)
            }
            R.id.editDistributor -> {
                ISDEditInventoryActivity.startActivityForResult(this, activity!!, extras)
            }
            R.id.lookUpButton -> {
                // Re-enters the lookup state and requests the inventory again.
                fetchRemoteData(true)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.isd_inventory_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners need the inflated view, and observers are attached before the first fetch so
        // its result reaches this view's observers.
        registerListeners()
        registerObservables()
        fetchRemoteData(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProviders.of(this) scopes the view model to this fragment, so it outlives view
        // recreation.
        inventoryViewModelISD = ViewModelProviders.of(this).get(InventoryViewModel::class.java)
    }

    private fun fetchRemoteData(initiateLookUp: Boolean) {
        // Every caller in this class passes true, so each fetch first enters the lookup state.
        if (initiateLookUp) {
            startLookUp()
        }
        inventoryViewModelISD.getInventory()
    }


    private fun registerObservables() {
        // Every response replaces productList and the details fragment, refreshes the header and
        // ends the lookup state.
        inventoryViewModelISD.inventoryResponse.observe(viewLifecycleOwner, Observer { it ->
            this.productList = it.productList
            // The child list is committed before the header is filled; populateShopDetails may
            // throw on a null lastUpdated, and the list is already shown by then.
            commitInventoryDetailsFragment(it.productList)
            populateShopDetails(it)
            lookUpCompleted()
        })

        inventoryViewModelISD.inventoryError.observe(viewLifecycleOwner, Observer {
            // Errors go to the lookup message instead of lookUpCompleted.
            showLookUpMessage(it.message, false)
        })


        inventoryViewModelISD.inventoryUpdateResponse.observe(viewLifecycleOwner, Observer {
            // A successful update hides the loader and refetches so the header and list show the
            // saved stock, then toasts the server message.
            hideLoading()
            fetchRemoteData(true)
            activity?.toast(it.message)
        })

        inventoryViewModelISD.inventoryUpdateError.observe(viewLifecycleOwner, Observer {
            // On a failed update the current data stays on screen and only an alert is shown.
            hideLoading()
            showAlertMessage(it.message)
        })
    }

    private fun populateShopDetails(inventoryItem: InventoryItem) {

        // user!! throws when no user is stored; only role 3 sees the edit button.
        val user = PrefHelper.getUser(this.activity!!)
        if (user!!.role === 3) {
            view!!.findViewById<FloatingActionButton>(R.id.editDistributor).visibility = View.VISIBLE
        } else {
            view!!.findViewById<FloatingActionButton>(R.id.editDistributor).visibility = View.GONE
        }
        // With an empty shop name the whole top layout is hidden; otherwise the add button, hidden
        // in registerListeners, is shown and the fields are filled.
        if (inventoryItem.shopName.isNullOrEmpty()) {
            view!!.findViewById<RelativeLayout>(R.id.topLayout).visibility = View.GONE
        } else {
            view!!.findViewById<FloatingActionButton>(R.id.addDistributor).show()
            view!!.findViewById<TezTextView>(R.id.shopName).text = inventoryItem.shopName
            view!!.findViewById<TezTextView>(R.id.location).text = inventoryItem.location
            view!!.findViewById<TezTextView>(R.id.lastUpdated).text =
                DateUtil.getRelativeTimeSpanString(inventoryItem.lastUpdated)
        }

        // lastUpdated!! throws if it is null, even when the shop name was empty.
        chekForDataUpdate(inventoryItem.lastUpdated!!)
        // A host activity that implements ActionCallback receives the remark so it can show or
        // hide the remarks control.
        if (context is ActionCallback) {
            (context as ActionCallback).onActionPerformed(
                "ACTION_SHOW_HIDE_REMARKS",
                inventoryItem.remark
            )
        }
    }


    /**
     * Both branches pass the same bundle and view-mode action and differ only in the fragment
     * class; replace discards the previous child on every response.
     */
    private fun commitInventoryDetailsFragment(productList: ArrayList<ProductSubCategory>?) {
        val bundle = Bundle()
        bundle.putParcelableArrayList("intent_extra_data", getProductItems(productList))
        val user = PrefHelper.getUser(this.activity!!)
        if (user!!.role === 3) {
            val ft = childFragmentManager.beginTransaction()
            val inventoryDetailsFragment: Fragment = ISDProductConfirmationFragment.newInstance(
                "ACTION_ORDER_PRODUCT_VIEW_MODE",
                bundle
            )
            ft.replace(R.id.container, inventoryDetailsFragment)
            ft.commit()

        } else {
            val ft = childFragmentManager.beginTransaction()
            val inventoryDetailsFragment: Fragment = ProductConfirmationFragment.newInstance(
                "ACTION_ORDER_PRODUCT_VIEW_MODE",
                bundle
            )
            ft.replace(R.id.container, inventoryDetailsFragment)
            ft.commit()
        }
    }

    /**
     * Flattens subcategories into a header row (type 1) per group followed by one row (type 2) per
     * subcategory, in order of each group's first appearance, and returns an empty list for a null
     * input.
     */
    private fun getProductItems(productList: ArrayList<ProductSubCategory>?): ArrayList<ProductCategoryData> {
        val data = ArrayList<ProductCategoryData>()

        // For example, A(group 1, qty 2, warehouse "3"), B(group 2, qty 1) and C(group 1, qty
        // null, replacement "4") give the groups 1 and 2 in that order.
        val filteredAry = productList?.distinctBy { it?.groupId }

        if (filteredAry != null) {
            for (productGroup in filteredAry) {
                val categoryWithSameGroupId =
                    productList.filter { it?.groupId == productGroup?.groupId }
                if (categoryWithSameGroupId.isNotEmpty()) {
                    val identifiedGroup = ProductGroupItem()
                    identifiedGroup.groupId = productGroup?.groupId
                    identifiedGroup.groupName = productGroup?.groupName
                    // The group total adds quantity, warehouse and replacement for each member; in
                    // the example group 1 is (2+3+0)+(0+0+4)=9, so the output is header 1, A, C,
                    // header 2, B.
                    identifiedGroup.quantity = categoryWithSameGroupId.sumBy {
                        // Null or empty counts become 0, and a non-numeric string makes toInt
                        // throw a NumberFormatException.
                        val warehouse_item = if (it?.warehouse_item.isNullOrEmpty()) 0 else it?.warehouse_item!!.toInt()
                        val replacement_item = if (it?.replacement_item.isNullOrEmpty()) 0 else it?.replacement_item!!.toInt()
                        val quantity = it?.quantity?:0
                        quantity + warehouse_item + replacement_item
                    }
                    val user = PrefHelper.getUser(this.activity!!)
                    if (user != null && user!!.role === 3) {
                        data.add(ProductCategoryData(1, identifiedGroup, null))
                    } else {
                        data.add(ProductCategoryData(1, identifiedGroup, null))
                    }
                    for (product in categoryWithSameGroupId) {
                        // Each row gets a fresh ProductSubCategory holding only these six fields.
                        val category = ProductSubCategory()
                        category.groupId = product?.groupId
                        category.groupName = product?.groupName
                        category.quantity = product?.quantity
                        category.subCategoryName = product?.subCategoryName
                        category.warehouse_item = product?.warehouse_item
                        category.replacement_item = product?.replacement_item
                        val user = PrefHelper.getUser(this.activity!!)
                        if (user != null && user.role === 3) {
                            data.add(ProductCategoryData(2, null, category))
                        } else {
                            data.add(ProductCategoryData(2, null, category))
                        }
                    }
                }
            }
        }


        return data
    }


    private fun registerListeners() {
        view!!.findViewById<FloatingActionButton>(R.id.addDistributor).setOnClickListener(this)
        view!!.findViewById<FloatingActionButton>(R.id.editDistributor).setOnClickListener(this)
        // The add button stays hidden until a response with a shop name reveals it.
        view!!.findViewById<FloatingActionButton>(R.id.addDistributor).hide()
        view!!.findViewById<TezButton>(R.id.lookUpButton).setOnClickListener(this)

    }

    /**
     * Rebuilt on every access from the latest response value, which may be null before the first
     * load.
     */
    private val extras: Bundle
        get() {
            val inventoryItem = inventoryViewModelISD.inventoryResponse.value

            val extras = Bundle()
            if (inventoryItem?.productList != null) {
                extras.putParcelableArrayList("product_list", inventoryItem.productList)
            }
            val user = PrefHelper.getUser(this.activity!!)
            if (user!!.role === 3) {
                // The action source tells the launched activity which product picker to use,
                // chosen by the role-3 check.
                extras.putString("action_source", "ACTION_PICK_ISD_PRODUCTS")
            } else {
                extras.putString("action_source", "ACTION_PICK_PRODUCTS")
            }
            // The title puts the inventory label before the shop name in parentheses, and the
            // location goes in the second key.
            extras.putString(
                "intent_extra_key_1",
                "${getString(R.string.nav_inventory)} ( ${inventoryItem?.shopName} ) "
            )
            extras.putString("intent_extra_key_2", inventoryItem?.location)
            return extras
        }

    override fun onDestroy() {
        super.onDestroy()
        inventoryViewModelISD.onDestroy(this)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 100 with RESULT_OK is handled; the list is read from a bundle nested
        // under the same key and may be null.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            val bundle = data?.getBundleExtra("intent_extra_data")
            val stockProducts =
                bundle?.getParcelableArrayList<ProductListItem>("intent_extra_data")
            updateInventory(stockProducts)

        }
    }


    private fun updateInventory(stockProducts: ArrayList<ProductListItem>?) {
        // Asks for a remark first; only the positive action sends the update, with the entered
        // text as the remark.
        val inputHint = getString(R.string.label_remarks)
        val positiveAction = getString(R.string.action_update)
        showAlertInputDialog("Update Inventory", inputHint, null,
            true, positiveAction, getString(R.string.action_cancel),
            object : ActionCallback {
                override fun onActionPerformed(action: String, item: Any?) {
                    if (action == "ACTION_POSITIVE") {
                        updateInventory(stockProducts, item as String?)
                    }
                }
            })
    }

    private fun updateInventory(productList: ArrayList<ProductListItem>?, remark: String?) {
        // The loader shown here is hidden by whichever update observer fires.
        showLoading()
        val json = JsonObject()
        // The body has the shape {"remark": ..., "productList": [...]}; Gson stores a null remark
        // or list as JSON null.
        json.addProperty("remark", remark)

        val products: JsonArray?
        products = if (productList != null) {
            val gson = Gson()
            // toJsonTree serializes the ProductListItem list, which becomes an array node.
            val list = gson.toJsonTree(productList)
            list.asJsonArray
        } else {
            null
        }

        json.add("productList", products)
        inventoryViewModelISD.updateInventory(json)
    }


    /**
     * Shows the latest response's remark in a prefilled dialog with a single OK action and no
     * callback.
     */
    fun onActionPerformed() {
        val inputHint = getString(R.string.label_remarks)
        val inventoryResponse = inventoryViewModelISD.inventoryResponse.value
        val defaultValue = inventoryResponse?.remark
        val positiveAction = getString(R.string.common_ok)
        showAlertInputDialog("Inventory Remarks", inputHint, defaultValue, false, positiveAction)
    }


    private val currentDate: String
        get() {
            val calendar = Calendar.getInstance()
            // Uses the same "dd MM yyyy" pattern as orderDate in chekForDataUpdate, so both
            // strings can be compared by getDateDifference.
            return DateUtil.formatDate(calendar, "dd MM yyyy")
        }


    // Schedules a reminder when the last stock update is more than 30 days old
    private fun chekForDataUpdate(lastUpdated: String) {
        // lastUpdated must match "yyyy-MM-dd HH:mm:ss"; it is converted once for the message text
        // (dd-MM-yyyy) and once for the day comparison.
        val fromDate = "yyyy-MM-dd HH:mm:ss"
        val tommmorrwDate = "dd-MM-yyyy"
        val date = DateUtil.convertedDate(fromDate, tommmorrwDate, lastUpdated)
        val dateFormate = "dd MM yyyy"
        val orderDate = DateUtil.convertedDate(fromDate, dateFormate, lastUpdated)
        val current_date = currentDate
        val day = Util.getDateDifference(orderDate, current_date)
        // The check is strictly greater, so exactly 30 days schedules nothing and 31 days
        // schedules a reminder.
        if (day > 30) {
            val notification = getNotification("You have done last stock update \n on $date")
            // Each stale response schedules again, but the shared PendingIntent means the new
            // alarm replaces the earlier one.
            scheduleNotification(notification!!, 5000)
        }


    }

    private fun scheduleNotification(notification: Notification, delay: Int) {
        // The receiver gets notification id 1 and the built notification as extras.
        val notificationIntent = Intent(activity!!, NotificationBroadCastReciever::class.java)
        notificationIntent.putExtra(NotificationBroadCastReciever.NOTIFICATION_ID, 1)
        notificationIntent.putExtra(NotificationBroadCastReciever.NOTIFICATION, notification)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each call.
        val pendingIntent = PendingIntent.getBroadcast(
            activity!!,
            0,
            notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Elapsed-realtime time counts from boot, so clock changes do not shift the alarm; the
        // wakeup type can wake the device.
        val futureInMillis = SystemClock.elapsedRealtime() + delay
        val alarmManager = activity!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Kotlin's index-set operator maps to AlarmManager.set(type, triggerAt, operation).
        alarmManager!![AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis] = pendingIntent
    }

    private fun getNotification(content: String): Notification? {
        // The small icon, auto-cancel and max priority are set for all versions; the channel
        // setting only takes effect on Android O and later.
        val builder = NotificationCompat.Builder(activity!!, default_notification_channel_id)
        builder.setContentTitle("Stocks need to be Updated!")
        builder.setContentText(content)
        builder.setSmallIcon(R.mipmap.ic_notification)
        builder.setAutoCancel(true)
        builder.priority = NotificationCompat.PRIORITY_MAX
        builder.setChannelId(NOTIFICATION_CHANNEL_ID)
        val notificationManager =
            activity!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O, and creating an existing channel id again is
        // allowed, so this runs on every call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val notificationChannel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Channel human readable title",
                importance
            )
            notificationManager.createNotificationChannel(notificationChannel)
            builder.setChannelId(NOTIFICATION_CHANNEL_ID)
        }

        return builder.build()
    }
}
