/*
 * Shows hygiene entries as rows of division, product and value, and reports an entry to the
 * listener when its edit icon is tapped. All rows use one layout, so the viewType argument is
 * ignored. The list passed in is held directly, and clear empties it and redraws every row.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.model.Hygiene
import com.lorriro.tez.widget.TezTextView

class ISDHygieneAdapter(val context: Context,private var items: MutableList<Hygiene>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var onItemSelectListener: OnItemSelectListener? = null
    private var mIsLoadingAdded: Boolean = false

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
       val view = LayoutInflater.from(context).inflate(
                    R.layout.v_g_display_item,
                    parent, false
                )
                return MenuHolder(
                    view
                )


    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val item: Hygiene = items[position]
                holder.itemView.findViewById<TezTextView>(R.id.tvDivision).text =
                    item.groupName
                holder.itemView.findViewById<TezTextView>(R.id.tvProduct).text =
                    item.materialDescription

                holder.itemView.findViewById<TezTextView>(R.id.tvUnits).text =
                    item.value.toString()
                // Only the edit icon is clickable, not the whole row; the listener is set on each
                // bind, so it carries the item now at this position.
                holder.itemView.findViewById<ImageView>(R.id.ic_edit).setOnClickListener {
                    onItemSelectListener?.onItemSelection(item)
                }


    }

    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    interface OnItemSelectListener {
        fun onItemSelection(itemSelected: Hygiene)
    }

    fun updateDataSet( item: List<Hygiene> ) {

    }



    /**
     * Same count as getItemCount, for callers outside the RecyclerView.
     */
    fun getSize(): Int {
        return items.size
    }



    /**
     * This also empties the list given to the constructor, since the adapter holds that same
     * object.
     */
    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

}
