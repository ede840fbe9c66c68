/*
 * Lists Opportunity records in a RecyclerView and can show a load-more row at the end. The row
 * kind comes from each item: an item whose opportunityId is null or empty uses the load-more
 * layout, and any other item uses prospect_item. setIsLoadingAdded(true) appends a default
 * Opportunity to the list it was given, and setIsLoadingAdded(false) drops the last entry. Paging
 * code should call these in pairs. Row clicks go to one OnItemSelectListener: a click on the swipe
 * surface calls onItemSelection, and a click on the top layout calls onItemClick.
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
import com.lorriro.tez.model.dma.Opportunity
import com.lorriro.tez.widget.TezTextView

class OpportunityAdapter(val context: Context, private var items: MutableList<Opportunity>, private var isSwipeEnabled: Boolean = true) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var mIsLoadingAdded : Boolean = false
    private var onItemSelectListener: OnItemSelectListener? = null

    /**
     * View type codes that getItemViewType returns and onCreateViewHolder switches on.
     */
    private companion object {
        private val ITEM_TYPE_DATA = 0
        private val ITEM_TYPE_LOADING = 1
    }

    override fun getItemCount(): Int {
        return items!!.size
    }

    /**
     * An unknown viewType falls back to the data layout, so only code 1 inflates the load-more
     * row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            ITEM_TYPE_DATA -> {
                return MenuHolder(LayoutInflater.from(context).inflate(R.layout.prospect_item, parent, false))
            }
            ITEM_TYPE_LOADING -> {
                return LoadingHolder(LayoutInflater.from(context).inflate(R.layout.layout_load_more, parent, false))
            }
            else -> {
                return MenuHolder(LayoutInflater.from(context).inflate(R.layout.prospect_item, parent, false))
            }
        }
    }

    /**
     * Loading rows get no binding and show only their inflated layout.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val lItemType = getItemViewType(position)
        if (lItemType == ITEM_TYPE_DATA) {
            val item = items!![position]
            val v = holder.itemView
            val name = v.findViewById<View>(R.id.distributorName) as TezTextView
            name.text = item.name
            val location = v.findViewById<View>(R.id.location) as TezTextView
            location.text = getLocation(item)

            // isSwipeEnabled is fixed for the adapter's lifetime. When it is on, dragging from the
            // right edge pulls out bottom_wrapper, and tapping the swipe surface reports
            // onItemSelection.
            if (isSwipeEnabled) {
                val swipe = v.findViewById<View>(R.id.swipe) as SwipeLayout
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
                val swipe = v.findViewById<View>(R.id.swipe) as SwipeLayout
                swipe.isSwipeEnabled = false
            }

            // This runs whether or not swiping is on, so every data row reports onItemClick from
            // its top layout.
            v.findViewById<RelativeLayout>(R.id.topLayout).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (onItemSelectListener != null) {
                        onItemSelectListener!!.onItemClick(item)
                    }
                }
            })
        }

    }

    /**
     * Joins the parts with ", ". For example, city A, district B and state C give "A, B, C". A
     * null city is left out, giving "B, C".
     */
    private fun getLocation(item: Opportunity) : String {
        return if (item.city != null) {
            item.city + ", " + item.salesDistrict  + ", " + item.state
        } else {
            item.salesDistrict  + ", " + item.state
        }
    }

    internal class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    internal class LoadingHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnItemSelectListener {
        fun onItemSelection(itemSelected: Opportunity)
        fun onItemClick(itemSelected: Opportunity)
    }

    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    /**
     * Counts every entry, including the load-more row while it is present.
     */
    val prospectSize: Int
        get() = items!!.size

    /**
     * Adds a row for true and removes the last entry for false. A false call therefore assumes a
     * matching true call came before it and that nothing was appended since.
     */
    fun setIsLoadingAdded(isLoadingAdded: Boolean) {
        this.mIsLoadingAdded = isLoadingAdded
        if (mIsLoadingAdded) {
            addProspect()
        } else {
            removeProspect()
        }
    }

    private fun removeProspect() {
        val lastPos = items!!.size - 1
        items!!.removeAt(lastPos)
        notifyItemRemoved(lastPos)
    }

    private fun addProspect() {
        items!!.add(Opportunity())
        notifyItemInserted(prospectSize - 1)
    }

    /**
     * Swaps in the caller's list by reference, so later adds and clears change that list.
     */
    fun updateDataSet(prospectItem: MutableList<Opportunity>) {
        items = prospectItem
        notifyDataSetChanged()
    }

    /**
     * With 10 items, adding 5 notifies the inserted range 10 to 14. If the load-more row is
     * showing, the new rows land after it unless it was removed first.
     */
    fun addProspects(products: List<Opportunity>) {
        val lPos = items!!.size
        items!!.addAll(products)
        notifyItemRangeInserted(lPos, products.size)
    }

    /**
     * TextUtils.isEmpty is true for both null and "", and either value marks a loading row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (TextUtils.isEmpty(items!![position].opportunityId)) {
            ITEM_TYPE_LOADING
        } else {
            ITEM_TYPE_DATA
        }
    }

    fun clear() {
        items!!.clear()
        notifyDataSetChanged()
    }

}

/**
 * Function form of prospectSize, so it also counts a present load-more row.
 */
fun OpportunityAdapter.getProspectSize() = prospectSize
