/*
 * Shows a paged list of ProspectBusinessItem rows, with a load-more row at the end while the next
 * page is fetched. The row type comes from the data itself: an item whose prospectId is null or
 * empty is drawn as the loading row. setIsLoadingAdded(true) appends such a blank item, and
 * setIsLoadingAdded(false) removes the last item. The loading row has to be removed before
 * addProspects appends a page, or the blank item ends up mid-list. Taps on data rows record the
 * position read by getSelectedItem and call the listener.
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
import com.lorriro.tez.model.ProspectBusinessItem
import com.lorriro.tez.widget.TezTextView

class ProspectAdapter(
    val context: Context,
    private var items: MutableList<ProspectBusinessItem>,
    private var isSwipeEnabled: Boolean = true
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var mIsLoadingAdded = false
    private var onItemSelectListener: OnItemSelectListener? = null
    /**
     * Stays -1 until a data row is tapped. Both the swipe-layout click and the top-layout click
     * set it to that row's current layout position.
     */
    private var mSelectedPosition = -1

    interface OnItemSelectListener {
        fun onItemSelection(itemSelected: ProspectBusinessItem)
        fun onItemClick(itemSelected: ProspectBusinessItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM_TYPE_DATA -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.prospect_item, parent, false)
                MenuHolder(view)
            }
            ITEM_TYPE_LOADING -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.layout_load_more, parent, false)
                LoadingHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.prospect_item, parent, false)
                MenuHolder(view)
            }

        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Reads the row at the last tapped position, so a tap must happen first; while the index is
     * still -1 the list lookup throws.
     */
    fun getSelectedItem(): ProspectBusinessItem {
        return items[mSelectedPosition]
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Loading rows bind nothing here, so only the layout inflated in onCreateViewHolder shows.
        if (getItemViewType(holder.layoutPosition) == ITEM_TYPE_DATA) {
            val item = items[holder.layoutPosition]
            val name = holder.itemView.findViewById<TezTextView>(R.id.distributorName)
            name.text = item.name
            val location = holder.itemView.findViewById<TezTextView>(R.id.location)
            location.text = getLocation(item)
            // With swiping on, a click on the swipe layout reports onItemSelection, and dragging
            // from the right edge reveals bottom_wrapper. The top layout's click is set in both
            // cases and reports onItemClick.
            if (isSwipeEnabled) {
                val swipeLayout = holder.itemView.findViewById<SwipeLayout>(R.id.swipe)
                swipeLayout.showMode = SwipeLayout.ShowMode.PullOut
                swipeLayout.addDrag(
                    SwipeLayout.DragEdge.Right,
                    holder.itemView.findViewById<LinearLayout>(R.id.bottom_wrapper)
                )
                swipeLayout.setOnClickListener {
                    mSelectedPosition = holder.layoutPosition
                    onItemSelectListener?.onItemSelection(item)
                }
            } else {
                holder.itemView.findViewById<SwipeLayout>(R.id.swipe).isSwipeEnabled = false
            }
            holder.itemView.findViewById<RelativeLayout>(R.id.topLayout).setOnClickListener {
                mSelectedPosition = holder.layoutPosition
                onItemSelectListener?.onItemClick(item)
            }
        }
    }

    /**
     * Joins the place fields with commas. For example, city A, district B and state C give "A, B,
     * C", and a null city gives "B, C". The string template prints a null district or state as the
     * text null.
     */
    private fun getLocation(item: ProspectBusinessItem): String {
        var location = ""
        if (item.city != null) {
            location = "${item.city}, ${item.salesDistrict}, ${item.state}"
            if (location != null) {
                return location
            }
        }
        location = "${item.salesDistrict}, ${item.state}"
        return location
    }

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    class LoadingHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    fun setOnItemSelectListener(onItemSelectListener: ProspectAdapter.OnItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener

    }

    fun getProspectSize(): Int {
        return items.size
    }

    companion object {
        private const val ITEM_TYPE_DATA = 0
        private const val ITEM_TYPE_LOADING = 1
    }

    fun setIsLoadingAdded(isLoadingAdded: Boolean) {
        mIsLoadingAdded = isLoadingAdded
        if (mIsLoadingAdded) addProspect()
        else removeProspect()
    }


    /**
     * Drops the last item whatever it is, so the loading row added by addProspect must still be at
     * the end.
     */
    private fun removeProspect() {
        val itemPos = items.size - 1
        items.removeAt(itemPos)
        notifyItemRemoved(itemPos)
    }

    private fun addProspect() {
        // An item without prospect id is shown as the loading row
        items.add(ProspectBusinessItem())

        notifyItemInserted(items.size - 1)
    }

    /**
     * Keeps the caller's list by reference, so later add and remove calls change that same list.
     */
    fun updateDataSet(prospectItem: MutableList<ProspectBusinessItem>) {
        items = prospectItem
        notifyDataSetChanged()
    }

    /**
     * For example, 10 current items plus 5 new ones notifies an insertion of 5 starting at
     * position 10, so only the new rows are bound.
     */
    fun addProspects(products: List<ProspectBusinessItem>) {
        val previousDataSize = items.size
        items.addAll(products)
        notifyItemRangeInserted(previousDataSize, products.size)
    }

    /**
     * A null or empty prospectId marks the loading row; every other item is a data row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (TextUtils.isEmpty(items[position].prospectId)) ITEM_TYPE_LOADING
        else ITEM_TYPE_DATA
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }
}

val ProspectAdapter.prospectSize get() = getProspectSize()
