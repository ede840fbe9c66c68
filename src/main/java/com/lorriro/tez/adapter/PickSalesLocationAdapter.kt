/*
 * Shows sales locations as rows, each row's text set from the item's location name, and passes a
 * tapped item to the registered listener. The list can be emptied in place with clear or replaced
 * with updateDataSet, and both redraw every row.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lorriro.tez.R
import com.lorriro.tez.model.LocationItem
import com.lorriro.tez.widget.TezTextView

class PickSalesLocationAdapter(
    val context: Context,
    private var items: MutableList<LocationItem>
) :
    RecyclerView.Adapter<PickSalesLocationAdapter.MenuHolder>() {

    interface OnItemSelectListener {
        fun onItemSelection(itemSelected: LocationItem)
    }

    private var onItemSelectListener: OnItemSelectListener? = null

    val selectedItems = mutableListOf<LocationItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder {
        return MenuHolder(
            LayoutInflater.from(context).inflate(
                R.layout.sales_location_item,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {
        val item = items[position]
        val type = holder.itemView.findViewById<TezTextView>(R.id.locationName)
        type.text = item.locationName

        // The click forwards the item captured at bind time; with no listener set, a tap does
        // nothing.
        holder.itemView.setOnClickListener {
            onItemSelectListener?.onItemSelection(item)
        }
    }

    private fun addOrRemove(item: LocationItem) {
        val nIndex = selectedItems.indexOfFirst { it.locationId == item.locationId }
        if (nIndex != -1) {
            selectedItems.removeAt(nIndex)
        } else {
            selectedItems.add(item)
        }
    }


    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun clear() {
        /**
         * Empties the very list object the adapter holds, which is the list given to the
         * constructor or to updateDataSet, so whoever passed it in sees it emptied too.
         */
        items.clear()
        notifyDataSetChanged()
    }

    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    fun updateDataSet(locationList: MutableList<LocationItem>) {
        // Keeps a reference to the given list, not a copy, so later changes the caller makes to it
        // are drawn only after another notify call.
        items = locationList
        notifyDataSetChanged()
    }
}
