/*
 * Lists OrderMeetingCustomerItem records in a RecyclerView, with an optional load-more row at the
 * end. An item with a null or empty businessId is drawn as the load-more row, and any other item
 * uses order_customer_item. That layout shows the business name, location and the isMeeting and
 * isOrder text. Both click paths call the single onItemSelection callback: with swiping on, the
 * swipe surface takes the click, and with swiping off, the top layout does. The isLoadingAdded
 * extension reads the state from the last row's view type rather than from the private flag.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.daimajia.swipe.SwipeLayout
import com.lorriro.tez.R
import com.lorriro.tez.model.OrderMeetingCustomerItem
import com.lorriro.tez.widget.TezTextView

class OrderMeetingCustomerAdapter(val context: Context, private var items: MutableList<OrderMeetingCustomerItem>, private var isSwipeEnabled: Boolean = true) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Written only by setIsLoadingAdded. The isLoadingAdded extension ignores it and inspects the
     * last row instead.
     */
    private var mIsLoadingAdded : Boolean = false
    private var onItemSelectListener: OnMenuItemSelectListener? = null

    /**
     * The isLoadingAdded extension compares view types against the literal 0, so ITEM_TYPE_DATA
     * must stay 0.
     */
    companion object {
        private val ITEM_TYPE_DATA = 0
        private val ITEM_TYPE_LOADING = 1
    }

    override fun getItemCount(): Int {
        return items!!.size
    }

    /**
     * Only code 1 inflates the load-more layout, and any other code gets a customer row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            ITEM_TYPE_DATA -> {
                return MenuHolder(LayoutInflater.from(context).inflate(R.layout.order_customer_item, parent, false))
            }
            ITEM_TYPE_LOADING -> {
                return LoadingHolder(LayoutInflater.from(context).inflate(R.layout.layout_load_more, parent, false))
            }
            else -> {
                return MenuHolder(LayoutInflater.from(context).inflate(R.layout.order_customer_item, parent, false))
            }
        }
    }

    /**
     * isMeeting and isOrder are placed straight into the count views as text, so this adapter does
     * no formatting or counting.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val lItemType = getItemViewType(position)
        if (lItemType == ITEM_TYPE_DATA) {
            val item = items!![position]
            val v = holder.itemView
            val name = v.findViewById<View>(R.id.customerName) as TezTextView
            name.text = item.businessName
            val location = v.findViewById<View>(R.id.location) as TezTextView
            location.text = item.locationName
            val meetingCtn = v.findViewById<View>(R.id.meetingCount) as TezTextView
            meetingCtn.text = item.isMeeting
            val orderCnt = v.findViewById<View>(R.id.orderCount) as TezTextView
            orderCnt.text = item.isOrder
            // With swiping on, only the swipe surface gets a click listener here, and topLayout
            // keeps whatever listener it already had.
            if (isSwipeEnabled) {
                val swipe = v.findViewById<SwipeLayout>(R.id.swipe)
                // set show mode.
                swipe.showMode = SwipeLayout.ShowMode.PullOut
                // add drag edge.
                swipe.addDrag(SwipeLayout.DragEdge.Right, v.findViewById<LinearLayout>(R.id.bottom_wrapper))
                swipe.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (onItemSelectListener != null) {
                            onItemSelectListener!!.onItemSelection(item)
                        }
                    }
                })
            } else {
                // With swiping off, the row does not drag, and a click on topLayout reports the
                // same onItemSelection event.
                val swipe = v.findViewById<View>(R.id.swipe) as SwipeLayout
                val topLayout = v.findViewById<View>(R.id.topLayout) as RelativeLayout
                swipe.isSwipeEnabled = false
                topLayout.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (onItemSelectListener != null) {
                            onItemSelectListener!!.onItemSelection(item)
                        }
                    }
                })
            }
        }

    }

    internal class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    internal class LoadingHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnMenuItemSelectListener {
        fun onItemSelection(itemSelected: OrderMeetingCustomerItem)
    }

    fun setOnMenuItemSelectListener(onItemSelectListener: OnMenuItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    /**
     * Keeps the caller's list by reference, and later add, remove and clear calls change it.
     */
    fun updateDataSet(orderItem: MutableList<OrderMeetingCustomerItem>) {
        items = orderItem
        notifyDataSetChanged()
    }

    val orderSize: Int
        get() = items!!.size

    /**
     * True appends a default item to act as the load-more row, and false removes the last entry.
     * Calls should alternate, or a real customer row could be removed.
     */
    fun setIsLoadingAdded(isLoadingAdded: Boolean) {
        this.mIsLoadingAdded = isLoadingAdded
        if (mIsLoadingAdded) {
            addOrder()
        } else {
            removeOrder()
        }
    }

    /**
     * Removes whatever is last, so this expects the load-more row to be at the end.
     */
    private fun removeOrder() {
        val lastPos = items!!.size - 1
        items!!.removeAt(lastPos)
        notifyItemRemoved(lastPos)
    }

    private fun addOrder() {
        items!!.add(OrderMeetingCustomerItem())
        notifyItemInserted(orderSize - 1)
    }

    /**
     * Starting from 20 rows, adding 3 notifies positions 20 to 22. A load-more row still present
     * would stay above them.
     */
    fun addOrderMeetings(orderMeetingItems: List<OrderMeetingCustomerItem>) {
        val lPos = items!!.size
        items!!.addAll(orderMeetingItems)
        notifyItemRangeInserted(lPos, orderMeetingItems.size)
    }

    fun clear() {
        items!!.clear()
        notifyDataSetChanged()
    }

    /**
     * A null or empty businessId marks a loading row, which is how the default item added by
     * addOrder is recognised.
     */
    override fun getItemViewType(position: Int): Int {
        return if (TextUtils.isEmpty(items!![position].businessId)) {
            ITEM_TYPE_LOADING
        } else {
            ITEM_TYPE_DATA
        }
    }
}

/**
 * True while the last row is the loading row; setting it adds or removes that row.
 */
var OrderMeetingCustomerAdapter.isLoadingAdded: Boolean
    get() = itemCount > 0 && getItemViewType(itemCount - 1) != 0
    set(value) = setIsLoadingAdded(value)
