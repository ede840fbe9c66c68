/*
 * Shows meetings as rows of location name, outcome and remarks, with a string-resource label
 * standing in when remarks are missing. The caller replaces the whole list through updateDataSet,
 * which redraws every row.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.model.MeetingItem
import com.lorriro.tez.widget.TezTextView

class MeetingListAdapter(
    val context: Context,
    private var items: List<MeetingItem>
): RecyclerView.Adapter<MeetingListAdapter.MenuHolder> (){

    private var onItemSelectListener: OnItemSelectListener? = null



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder {
        val storeLayout = LayoutInflater.from(context).inflate(R.layout.meeting_list_item, parent, false)
        return MenuHolder(storeLayout)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {
        val item = items[position]

        holder.itemView.findViewById<TezTextView>(R.id.customerName).text = item.locationName
        holder.itemView.findViewById<TezTextView>(R.id.location).text = item.outcome
        holder.itemView.findViewById<TezTextView>(R.id.phone).text = getRemarks(item)

    }

    private fun getRemarks(item: MeetingItem): String {
        // Null and empty remarks both fall back to the no-remark label, so the third field shows
        // that label instead of blank text.
        return if (!item.remarks.isNullOrEmpty())
            item.remarks
        else
            context.getString(R.string.label_no_remark)
    }

    interface OnItemSelectListener {
        fun onItemSelection(itemSelected: MeetingItem)
    }

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    fun updateDataSet(customerItem: List<MeetingItem>) {
        // Keeps the caller's list by reference and redraws all rows, since no diff between the old
        // and new items is computed.
        items = customerItem
        notifyDataSetChanged()
    }
}
