/*
 * Shows prospect businesses in a list whose last row can be a loading footer, which is a
 * placeholder item with no prospect id. Callers append pages with addProspects and turn the footer
 * on or off with setIsLoadingAdded, which adds or removes that placeholder at the end of the
 * backing list. Data rows show the name and location, show an icon for drafted items and, when
 * swipe is enabled, reveal a panel dragged from the right edge. Both click paths store the clicked
 * row in mSelectedPosition before calling the listener, so getSelectedItem returns the last
 * clicked row.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.swipe.SwipeLayout
import com.lorriro.tez.R
import com.lorriro.tez.model.ProspectBusinessItem
import com.lorriro.tez.widget.TezTextView

class ISDProspectAdapter(
        val context: Context,
        private var items: MutableList<ProspectBusinessItem>,
        private var isSwipeEnabled: Boolean = true
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var mIsLoadingAdded = false
    private var onItemSelectListener: OnItemSelectListener? = null
    /**
     * Stays -1 until a row is clicked, and getSelectedItem and selectedItem throw for that index,
     * so call them only after a click.
     */
    private var mSelectedPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            when (viewType) {
                ITEM_TYPE_DATA -> MenuHolder(LayoutInflater.from(context).inflate(R.layout.isd_prospect_item, parent, false))
                ITEM_TYPE_LOADING -> LoadingHolder(LayoutInflater.from(context).inflate(R.layout.layout_load_more, parent, false))
                else -> MenuHolder(LayoutInflater.from(context).inflate(R.layout.isd_prospect_item, parent, false))
            }

    override fun getItemCount(): Int {
        return items.size
    }

    fun getSelectedItem(): ProspectBusinessItem = items[mSelectedPosition]

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The view type and item are read from the given position.
        when (getItemViewType(position)) {
            ITEM_TYPE_DATA -> {
                val item = items[position]
                holder.itemView.findViewById<TezTextView>(R.id.distributorName).text = item.name
                holder.itemView.findViewById<TezTextView>(R.id.location).text = getLocation(item)
                // Only the drafted case shows the icon; other rows hide it, so a recycled row does
                // not keep it.
                if (item.is_drafted == "Y") {
                    holder.itemView.findViewById<ImageView>(R.id.infoCustomer).visibility = View.VISIBLE
                } else {
                    holder.itemView.findViewById<ImageView>(R.id.infoCustomer).visibility = View.GONE
                }
                // A click on the swipe container reports onItemSelection, and a click on the top
                // layout below reports onItemClick; with swipe turned off, only the top-layout
                // path is wired here.
                if (isSwipeEnabled) {
                    holder.itemView.findViewById<SwipeLayout>(R.id.swipe).showMode = SwipeLayout.ShowMode.PullOut
                    holder.itemView.findViewById<SwipeLayout>(R.id.swipe).addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById<LinearLayout>(R.id.bottom_wrapper))
                    holder.itemView.findViewById<SwipeLayout>(R.id.swipe).run {
                        setOnClickListener {
                            // layoutPosition is read when the click happens rather than at bind
                            // time, so it follows later inserts and removals.
                            mSelectedPosition = holder.layoutPosition
                            onItemSelectListener?.onItemSelection(item)
                        }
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
    }

    private fun getLocation(item: ProspectBusinessItem): String {
        // Example: city Pune, district West and state MH give "Pune, West, MH"; with a null city
        // the result is "West, MH".
        val str = if (item.city != null) {
            "${item.city}, ${item.salesDistrict}, ${item.state}"
        } else {
            "${item.salesDistrict}, ${item.state}"
        }
        return str
    }

    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class LoadingHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnItemSelectListener {
        fun onItemSelection(itemSelected: ProspectBusinessItem)
        fun onItemClick(itemSelected: ProspectBusinessItem)

    }

    // Placeholder rows without a prospect id are the loading footer
    override fun getItemViewType(position: Int): Int {
        // TextUtils.isEmpty returns true for both a null id and an empty id.
        return if (TextUtils.isEmpty(items[position].prospectId)) {
            ITEM_TYPE_LOADING
        } else {
            ITEM_TYPE_DATA
        }
    }

    fun getProspectSize(): Int {
        return items.size
    }

    fun setIsLoadingAdded(isLoadingAdded: Boolean) {
        mIsLoadingAdded = isLoadingAdded

        if (mIsLoadingAdded) {
            addProspect()
        } else {
            removeProspect()
        }
    }

    private fun removeProspect() {
        // Removes the last row whatever its type, so it relies on the footer being last; on an
        // empty list removeAt(-1) throws.
        val lastIndex = items.size - 1
        items.removeAt(lastIndex)
        notifyItemRemoved(lastIndex)
    }

    private fun addProspect() {
        // This row shows as the footer only if the default item's prospect id is empty, because
        // getItemViewType decides the row type by that field.
        items.add(ProspectBusinessItem())
        notifyItemInserted(items.size - 1)
    }

    fun updateDataSet(prospectItem: MutableList<ProspectBusinessItem>) {
        // The adapter keeps the caller's list itself, so later adds, removals and clear also
        // change that list.
        items = prospectItem
        notifyDataSetChanged()
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun addProspects(products: List<ProspectBusinessItem>) {
        // Example: with 10 rows and 5 new items, positions 10 to 14 are announced; new items land
        // after any footer row that is still present.
        val previousItemCount = itemCount
        items.addAll(products)
        notifyItemRangeInserted(previousItemCount, products.size)
    }

    companion object {
        private const val ITEM_TYPE_DATA = 0
        private const val ITEM_TYPE_LOADING = 1
    }
}

/**
 * Returns the same count as itemCount, including the footer row.
 */
val ISDProspectAdapter.prospectSize get() = getProspectSize()

val ISDProspectAdapter.selectedItem get() = getSelectedItem()
