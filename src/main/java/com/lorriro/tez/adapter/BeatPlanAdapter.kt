/*
 * Feeds a RecyclerView of order-meeting customers. Each row shows its business and location names,
 * rows are shaded alternately, and a row tap goes to one registered listener. Rows arrive in pages
 * through addOrderMeetings, while setIsLoadingAdded appends or drops a trailing default item.
 * onCreateViewHolder and onBindViewHolder both rely on getItemViewType, which tells the row kind
 * from the item's businessId.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.model.OrderMeetingCustomerItem
import com.lorriro.tez.widget.TezTextView

class BeatPlanAdapter(val context: Context, private var items: MutableList<OrderMeetingCustomerItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var onItemSelectListener: OnMenuItemSelectListener? = null
    private var mIsLoadingAdded = false

    companion object {
        private const val ITEM_TYPE_DATA = 0
        private const val ITEM_TYPE_LOADING = 1
    }

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class LoadingHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        /**
         * Unknown view types fall back to the data row layout.
         */
        return when(viewType) {
            ITEM_TYPE_DATA -> {
                view = LayoutInflater.from(context).inflate(R.layout.beat_plan_item, parent, false)
                MenuHolder(view)
            }
            ITEM_TYPE_LOADING -> {
                view = LayoutInflater.from(context).inflate(R.layout.layout_load_more, parent, false)
                LoadingHolder(view)
            }
            else -> {
                view = LayoutInflater.from(context).inflate(R.layout.beat_plan_item, parent, false)
                MenuHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The type and item are read at the holder's layout position, while the stripe colour uses
        // the bound position; loading rows get no text, colour or click handler.
        if (getItemViewType(holder.layoutPosition) == ITEM_TYPE_DATA) {
            val item = items[holder.layoutPosition]
            holder.itemView.findViewById<TezTextView>(R.id.title).text = item.businessName
            holder.itemView.findViewById<TezTextView>(R.id.location).text = item.locationName
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context,getBackgroundColorByPosition(position)))
            holder.itemView.setOnClickListener {
                onItemSelectListener?.onItemSelection(item)
            }
        }
    }

    private fun getBackgroundColorByPosition(position: Int): Int {
        // Even positions are grey and odd ones white, so positions 0, 1 and 2 come out grey,
        // white, grey.
        return if (position % 2 == 0) R.color.colorGrey200 else R.color.colorWhite
    }

    fun setOnMenuItemSelectListener(onItemSelectListener: OnMenuItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    fun getOrderSize(): Int {
        return items.size
    }

    interface OnMenuItemSelectListener {
        fun onItemSelection(itemSelected: OrderMeetingCustomerItem)
    }

    /**
     * Calling this with true appends a blank item and false removes whatever item is last, so
     * calls must alternate to avoid removing a real customer; false on an empty list throws.
     */
    fun setIsLoadingAdded(isLoadingAdded: Boolean) {
        this.mIsLoadingAdded = isLoadingAdded
        if (this.mIsLoadingAdded)
            addCustomer()
        else
            removeCustomer()
    }

    private fun removeCustomer() {
        val position = items.size - 1
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    private fun addCustomer() {
        val item = OrderMeetingCustomerItem()
        items.add(item)
        notifyItemInserted(items.size - 1)
    }

    override fun getItemViewType(position: Int): Int {
        // Any item whose businessId is exactly "0" is drawn with the load-more layout, whatever
        // else it holds.
        return if (items[position].businessId == "0") ITEM_TYPE_LOADING else ITEM_TYPE_DATA
    }

    fun addOrderMeetings(orderMeetingItems: List<OrderMeetingCustomerItem>) {
        // The old size is the index of the first new row; 10 existing rows plus 5 new ones
        // notifies inserts at 10 through 14.
        val sizeStart = items.size
        items.addAll(orderMeetingItems)
        notifyItemRangeInserted(sizeStart, orderMeetingItems.size)
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }
}

/**
 * Read-only alias for getOrderSize, so the count includes any trailing item added by
 * setIsLoadingAdded.
 */
val BeatPlanAdapter.orderSize get() = getOrderSize()
