/*
 * Shows customers in a RecyclerView as data rows, with an optional trailing loading row during
 * paging. The view type is read from each item: a customerId of 0 marks a loading row.
 * setIsLoadingAdded(true) appends a CustomerItem built with no arguments to serve as that row, and
 * setIsLoadingAdded(false) drops the last entry. addDealers appends a page and announces only the
 * inserted range, while updateDataSet and clear replace or empty the list and refresh every row.
 * Clicks on data rows go to the optional OnItemSelectListener.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.model.CustomerItem
import com.lorriro.tez.widget.TezTextView

class DistributorAdapter(
    val context: Context,
    private var items: MutableList<CustomerItem>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    companion object {
        private const val ITEM_TYPE_DATA = 0
        private const val ITEM_TYPE_LOADING = 1
    }

    private var mIsLoadingAdded = false
    private var onItemSelectListener: OnItemSelectListener? = null

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class LoadingHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnItemSelectListener {
        fun onItemSelection(itemSelected: CustomerItem)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Any view type other than the two constants falls back to the customer row layout.
        return when (viewType) {
            ITEM_TYPE_DATA -> MenuHolder(
                LayoutInflater.from(context).inflate(R.layout.distributor_item, parent, false)
            )
            ITEM_TYPE_LOADING -> LoadingHolder(
                LayoutInflater.from(context).inflate(R.layout.layout_load_more, parent, false)
            )
            else -> MenuHolder(
                LayoutInflater.from(context).inflate(R.layout.distributor_item, parent, false)
            )
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Loading rows need no binding, so they show the load-more layout exactly as it was
        // inflated.
        if (getItemViewType(position) == ITEM_TYPE_DATA) {
            val customerItem: CustomerItem = items[position]
            holder.itemView.findViewById<TezTextView>(R.id.distributorName).text = customerItem.customerName
            holder.itemView.findViewById<TezTextView>(R.id.location).text =
                customerItem.city + ", " + customerItem.district
            // The listener is read when the click happens, so a listener set after binding still
            // gets the click.
            holder.itemView.setOnClickListener { onItemSelectListener?.onItemSelection(customerItem) }
        }
    }

    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    fun updateDataSet(customerItem: MutableList<CustomerItem>) {
        // Keeps the passed list itself, and later addCustomer, removeCustomer and addDealers calls
        // change that same list.
        this.items = customerItem
        notifyDataSetChanged()
    }

    fun getCustomerSize(): Int {
        return items.size
    }

    /* *
 * Business Logic
 */

    fun setIsLoadingAdded(isLoadingAdded: Boolean) {
        mIsLoadingAdded = isLoadingAdded
        if (mIsLoadingAdded) {
            addCustomer()
        } else {
            removeCustomer()
        }
    }

    private fun removeCustomer() {
        // Always removes the last position; with 11 entries, index 10 is removed and
        // notifyItemRemoved(10) is sent.
        val position = items.size - 1
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    private fun addCustomer() {
        items.add(CustomerItem())
        notifyItemInserted(items.size - 1)
    }

    fun addDealers(customerItems: List<CustomerItem>) {
        val curSize = items.size
        items.addAll(customerItems)
        // With 20 current items and 10 new ones, this announces positions 20 to 29 only, so
        // existing rows are not rebound.
        notifyItemRangeInserted(curSize, customerItems.size)
    }

    override fun getItemViewType(position: Int): Int {
        // This check is what turns the appended placeholder into the loading row, so real
        // customers need a customerId other than 0.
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
 * Same count as getItemCount, so a loading placeholder, while present, is included.
 */
val DistributorAdapter.customerSize get() = getCustomerSize()
