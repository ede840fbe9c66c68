/*
 * Lists customer rows showing name, location and mobile number, and passes a row tap to the
 * registered OnItemSelectListener. updateDataSet replaces the list and redraws all rows. The
 * extension overload takes a read-only list that may contain nulls and passes on only the non-null
 * entries.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.model.InfluencerCustomerItem
import com.lorriro.tez.widget.TezTextView

class InfluencerCustomerAdapter(
    val context: Context, private var items: MutableList<InfluencerCustomerItem>
) :
    RecyclerView.Adapter<InfluencerCustomerAdapter.MenuHolder>() {
    private var onItemSelectListener: OnItemSelectListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder = MenuHolder(
        LayoutInflater.from(context).inflate(R.layout.influencer_customer_item, parent, false)
    )

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<TezTextView>(R.id.customerName).text = item.customerName
        holder.itemView.findViewById<TezTextView>(R.id.location).text = item.location
        holder.itemView.findViewById<TezTextView>(R.id.phone).text = item.mobile
        // The listener captures the item that was bound, so a tap reports the item shown when the
        // row was last bound.
        holder.itemView.setOnClickListener {
            onItemSelectListener?.onItemSelection(item)
        }
    }

    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

 

    interface OnItemSelectListener {
        fun onItemSelection(itemSelected: InfluencerCustomerItem)
    }

    /**
     * Keeps the passed list itself rather than a copy. The nullable overload below builds a new
     * list of the non-null entries, so a list like [a, null, b] shows two rows and the caller's
     * list is left untouched.
     */
    fun updateDataSet(customerItem: MutableList<InfluencerCustomerItem>) {
        this.items = customerItem
        notifyDataSetChanged()
    }

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}

/**
 * The list screens hand over the read-only list their view model keeps; null rows are left out.
 */
fun InfluencerCustomerAdapter.updateDataSet(customerItem: List<InfluencerCustomerItem?>) =
    updateDataSet(customerItem.filterNotNull().toMutableList())
