/*
 * Shows a list of installation listings as rows, each with the material description and a
 * group-and-code line, and reports a tapped row's listing to an optional listener. The list is
 * fixed at construction. The listener can be set or cleared at any time, because each click reads
 * it only when the click fires.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.model.isd.Listing
import com.lorriro.tez.widget.TezTextView

class InstallationDetailsAdapter(val context: Context, private var items: List<Listing>): RecyclerView.Adapter<RecyclerView.ViewHolder> (){

    private var onItemSelectListener: OnItemSelectListener? = null


    fun setItemSelectListener(onItemSelectListener: OnItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val newsLayout = LayoutInflater.from(context).inflate(R.layout.isd_installation_details_item, parent, false)
        return MenuHolder(newsLayout)
    }

    class MenuHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        holder.itemView.findViewById<TezTextView>(R.id.distributorName).text = item.materialDescription
        /**
         * Joins the two fields with a comma and a space, so groupName North and srCode S12 display
         * as "North, S12".
         */
        holder.itemView.findViewById<TezTextView>(R.id.location).text = "${item.groupName}, ${item.srCode}"
        holder.itemView.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // With no listener set, the tap does nothing.
                onItemSelectListener?.onItemSelection(item)
            }
        })

    }

    override fun getItemCount(): Int {
        return items.size
    }

    interface OnItemSelectListener{
        fun onItemSelection(itemSelected: Listing)
    }
}
