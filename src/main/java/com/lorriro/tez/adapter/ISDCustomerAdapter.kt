/*
 * Shows a paged customer list in a RecyclerView, with one loading row that can sit at the end
 * while more data is fetched. The loading row is a default CustomerItem whose customerId is 0.
 * getItemViewType tells it apart by that id, and both onCreateViewHolder and onBindViewHolder
 * follow the type it returns. Callers append pages with addDealers and toggle the loading row with
 * setIsLoadingAdded, which adds or drops the last list element. True and false calls should
 * therefore alternate, and the loading row should be removed before the next page is appended.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.model.CustomerItem
import com.lorriro.tez.widget.TezTextView

class ISDCustomerAdapter(val context: Context,private var items: MutableList<CustomerItem>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View types returned by getItemViewType; the loading row gets its own layout and is never
     * bound.
     */
    companion object {
        private const val ITEM_TYPE_DATA = 0
        private const val ITEM_TYPE_LOADING = 1
    }

    private var onItemSelectListener: OnItemSelectListener? = null
    private var mIsLoadingAdded: Boolean = false

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class LoadingHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            ITEM_TYPE_DATA -> {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.isd_customer_item,
                    parent, false
                )
                return MenuHolder(
                    view
                )
            }

            ITEM_TYPE_LOADING -> {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.layout_load_more,
                    parent,
                    false
                )
                return LoadingHolder(view)
            }

            else -> {
                // Any other view type falls back to the customer row layout.
                val view = LayoutInflater.from(context).inflate(
                    R.layout.isd_customer_item,
                    parent, false
                )
                return MenuHolder(
                    view
                )
            }
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only data rows are bound; the loading row keeps its layout exactly as inflated.
        when (getItemViewType(position)) {
            ITEM_TYPE_DATA -> {
                val item: CustomerItem = items[position]
                holder.itemView.findViewById<TezTextView>(R.id.distributorName).text =
                    item.customerName
                holder.itemView.findViewById<TezTextView>(R.id.location).text =
                    item.city + ", " + item.Product_division
                // The info icon is shown for drafted customers and hidden otherwise, since
                // holders are recycled.
                if(item.is_drafted.equals("Y")){
                    holder.itemView.findViewById<ImageView>(R.id.infoCustomer).visibility = View.VISIBLE
                } else {
                    holder.itemView.findViewById<ImageView>(R.id.infoCustomer).visibility = View.GONE
                }

                // Each bind replaces the listener, so a recycled holder reports the item now at
                // its position, not the one it showed before.
                holder.itemView.setOnClickListener {
                    onItemSelectListener?.onItemSelection(item)
                }
            }
        }

    }

    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    interface OnItemSelectListener {
        fun onItemSelection(itemSelected: CustomerItem)
    }

    /**
     * The adapter keeps this list object itself, so later add, remove and clear calls change the
     * caller's list as well.
     */
    fun updateDataSet(customerItem: MutableList<CustomerItem>) {
        items = customerItem
        notifyDataSetChanged()
    }

    fun getCustomerSize(): Int {
        return items.size
    }

    fun setIsLoadingAdded(isLoadingAdded: Boolean) {
        mIsLoadingAdded = isLoadingAdded
        if (mIsLoadingAdded) {
            addCustomer()
        } else {
            removeCustomer()
        }
    }

    private fun removeCustomer() {
        // Removes whatever row is last, whether it is data or not; on an empty list the index is
        // -1 and removeAt throws.
        val position = items.size - 1
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    // A default item (customerId 0) stands for the loading row
    private fun addCustomer() {
        items.add(CustomerItem())
        notifyItemInserted(items.size - 1)
    }

    fun addDealers(customerItems: List<CustomerItem>) {
        // Example: with 10 rows shown and 5 new ones, this gives notifyItemRangeInserted(10, 5).
        val startIndex = items.size
        items.addAll(customerItems)
        notifyItemRangeInserted(startIndex, customerItems.size)
    }

    override fun getItemViewType(position: Int): Int {
        // Any item with customerId 0 is treated as the loading row, wherever it sits in the list.
        return if (items[position].customerId == 0) {
            ITEM_TYPE_LOADING
        } else {
            ITEM_TYPE_DATA
        }

    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

}

/**
 * Read-only shorthand for getCustomerSize, which also counts the loading row while it is present.
 */
val ISDCustomerAdapter.customerSize get() = getCustomerSize()

/**
 * True while the last row is the loading row; setting it adds or removes that row.
 */
var ISDCustomerAdapter.isLoadingAdded: Boolean
    get() = itemCount > 0 && getItemViewType(itemCount - 1) != 0
    set(value) = setIsLoadingAdded(value)
