/*
 * Shows StoreDivisionListing entries as single-text rows and passes the tapped entry to an
 * optional listener. The rows change only through updateList, which swaps the backing list and
 * rebinds every row.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lorriro.tez.R
import com.lorriro.tez.model.isd.StoreDivisionListing

class ProductsDialogAdapter(val context: Context, var items: ArrayList<StoreDivisionListing>) :
    RecyclerView.Adapter<ProductsDialogAdapter.Holder>() {

    private var onItemSelectListener: OnMenuItemSelectListener? = null

    interface OnMenuItemSelectListener {
        fun onItemSelection(itemSelected: StoreDivisionListing)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.v_g_product_dialog_item, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<TextView>(R.id.productItem).text = item.materialDescription
        // The handler captures this row's item when the row is bound, but reads the listener only
        // at tap time. A listener set or cleared after binding therefore still applies, and with
        // no listener a tap does nothing.
        holder.itemView.setOnClickListener {
            onItemSelectListener?.onItemSelection(item)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    fun setOnMenuItemSelectListener(onItemSelectListener: OnMenuItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    fun updateList(filteredList: ArrayList<StoreDivisionListing>) {
        // The given list is kept by reference, not copied, and every visible row is rebound.
        items = filteredList
        notifyDataSetChanged()
    }
}
