/*
 * Keeps a private, changeable copy of the picked locations that only this adapter edits. addItem
 * appends and a row tap removes, and each change is reported by position so only that row
 * animates. getSelectedItems returns this working list, so the caller also sees later taps.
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

/**
 * The sales locations chosen so far for a day. A tap on a row takes that location off again.
 */
class SelectedSalesLocationAdapter(val context: Context, items: List<LocationItem>) :
    RecyclerView.Adapter<SelectedSalesLocationAdapter.MenuHolder>() {

    /**
     * A copy, so the caller's list stays as it was handed in.
     */
    private val items = items.toMutableList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder {
        // Rows are inflated without being attached to the parent, because RecyclerView attaches
        // them itself.
        return MenuHolder(LayoutInflater.from(context).inflate(R.layout.sales_location_item, parent, false))
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {
        holder.itemView.findViewById<TezTextView>(R.id.locationName).text = items[position].locationName
        holder.itemView.setOnClickListener {
            // The position is read at tap time, since earlier removals shift the rows.
            val index = holder.adapterPosition
            if (index != RecyclerView.NO_POSITION) {
                items.removeAt(index)
                notifyItemRemoved(index)
            }
        }
    }

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun getSelectedItems(): List<LocationItem> = items

    fun addItem(item: LocationItem) {
        items.add(item)
        // The new item sits at the end, so its position is the size minus one: a third item goes
        // to index 2.
        notifyItemInserted(items.size - 1)
    }
}
