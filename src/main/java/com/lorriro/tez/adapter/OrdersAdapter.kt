/*
 * Shows a paged list of orders in a RecyclerView, with a loading row at the end while more orders
 * are fetched. One mutable list holds the real orders and, after setIsLoadingAdded(true), one
 * blank OrderItem at its end. getItemViewType tells the two apart by submittedDate, and
 * onCreateViewHolder and onBindViewHolder follow that type. Removing the loading row always drops
 * the last row, so setIsLoadingAdded(false) has to come before addOrders appends a page.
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
import com.lorriro.tez.model.OrderItem
import com.lorriro.tez.widget.TezTextView

/**
 * The constructor list is kept by reference, so later adds, removals and clear also change the
 * caller's list. isSwipeEnabled is fixed here and chooses between swipe rows and plain tappable
 * rows.
 */
class OrdersAdapter(
    val context: Context,
    items: MutableList<OrderItem>,
    private var isSwipeEnabled : Boolean = true
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: MutableList<OrderItem> = items
    private var mIsLoadingAdded:Boolean = false

    private var onItemSelectListener: OnItemSelectListener? = null

    companion object {
        private const val ITEM_TYPE_LOADING = 1
        private const val ITEM_TYPE_DATA = 0
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType){
            ITEM_TYPE_DATA->{
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.orders_item, parent, false)
                return MenuHolder(view)
            }
            ITEM_TYPE_LOADING->{
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.layout_load_more, parent, false)
                return LoadingHolder(view)
            }
            else->{
                // Falls back to the order layout, though getItemViewType only returns 0 or 1.
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.orders_item, parent, false)
                return MenuHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Only data rows are bound; the loading row keeps its layout as inflated. Each bind sets new
     * listeners, so a recycled view selects its new order.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
       when(getItemViewType(position)){
           ITEM_TYPE_DATA->{
               val item = items[position]
               (holder.itemView.findViewById(R.id.orderDate) as TezTextView).text = item.submittedDate
               (holder.itemView.findViewById(R.id.location) as TezTextView).text = locationName(item)
               // With swipe on, the right edge pulls out bottom_wrapper and a tap on the
               // SwipeLayout selects the order; otherwise topLayout takes the tap.
               if (isSwipeEnabled){
                   holder.itemView.findViewById<SwipeLayout>(R.id.swipe).apply {
                       showMode =  SwipeLayout.ShowMode.PullOut
                       addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById<LinearLayout>(R.id.bottom_wrapper))
                       setOnClickListener {
                           onItemSelectListener?.onItemSelection(item)
                       }
                   }
               }else{
                   holder.itemView.findViewById<SwipeLayout>(R.id.swipe).apply {
                       isSwipeEnabled = false
                   }
                   holder.itemView.findViewById<RelativeLayout>(R.id.topLayout).setOnClickListener {
                       onItemSelectListener?.onItemSelection(item)
                   }
               }
           }
       }

    }

    private fun locationName(item: OrderItem): String? {
        // A null or empty name both show the not-found label.
        return if (item.locationName.isNullOrEmpty())
            context.getString(R.string.label_not_found)
        else
            item.locationName
    }

    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }


    /**
     * Redraws everything; later paging calls then edit this new list.
     */
    fun updateDataSet(orderItem: MutableList<OrderItem>) {
        items = orderItem
        notifyDataSetChanged()
    }

    fun getOrderSize() = items.size


    fun setIsLoadingAdded(isLoadingAdded: Boolean) {
        this.mIsLoadingAdded = isLoadingAdded
        if (mIsLoadingAdded) {
            addOrder()
        } else {
            removeOrder()
        }
    }

    private fun removeOrder() {
        // Drops whatever row is last, e.g. index 20 of 21 rows; on an empty list the index is -1
        // and removeAt throws.
        val position = items.size - 1
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    private fun addOrder() {
        // This default item shows as the loading row only if its submittedDate is null or empty.
        items.add(OrderItem())
        notifyItemInserted(items.size - 1)
    }

    fun addOrders(orderItems: List<OrderItem>) {
        // Size is read before addAll so the notice starts at the first new row: 10 rows plus 5
        // gives notifyItemRangeInserted(10, 5).
        val position = items.size
        items.addAll(orderItems)
        notifyItemRangeInserted(position, orderItems.size)
    }

    // An order without a submitted date is the loading placeholder
    override fun getItemViewType(position: Int): Int {
        // TextUtils.isEmpty is true for null and for "", so a real order without a date also draws
        // as loading.
        return if (TextUtils.isEmpty(items[position].submittedDate)) ITEM_TYPE_LOADING else ITEM_TYPE_DATA
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class LoadingHolder(itemView: View):RecyclerView.ViewHolder(itemView)

    interface OnItemSelectListener {
        fun onItemSelection(itemSelected: OrderItem)
    }
}
