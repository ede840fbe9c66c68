/*
 * Shows SearchItem names as tappable rows and turns the shown list into a new one with per-item
 * animations instead of a full rebind. animateTo runs three passes in a fixed order: removals,
 * then additions, then moves. Each pass changes the adapter's own list and sends the matching
 * notification, so the positions RecyclerView knows stay in step. Items are matched with contains
 * and indexOf, so SearchItem equality decides which rows count as the same.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lorriro.tez.R
import com.lorriro.tez.model.SearchItem
import com.lorriro.tez.widget.TezTextView

class SearchListAdapter(private val context: Context, private val items: MutableList<SearchItem>) : RecyclerView.Adapter<SearchListAdapter.MenuHolder>() {

    private var onItemSelectListener: OnItemSelectListener? = null

    interface OnItemSelectListener {
        fun onItemSelection(itemSelected: SearchItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_country, parent, false)
        return MenuHolder(view)
    }

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {
        val item = items[holder.layoutPosition]
        holder.itemView.findViewById<TezTextView>(R.id.name).text = item.name
        holder.itemView.setOnClickListener { onItemSelectListener?.onItemSelection(item) }
    }

    override fun getItemCount(): Int {
        return items.size
    }


    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    fun setOnItemSelectListener(onItemSelectListener: SearchListAdapter.OnItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    fun animateTo(models: List<SearchItem>) {
        // The order matters. Removals leave only items that are also in models, additions then
        // insert the missing ones at their index in models, and moves finally reorder what
        // remains.
        applyAndAnimateRemovals(models)
        applyAndAnimateAdditions(models)
        applyAndAnimateMovedItems(models)
    }

    private fun applyAndAnimateRemovals(newModels: List<SearchItem>) {
        // Walks backwards so that a removal never shifts the indices still to be visited; removing
        // index 3 leaves indices 0 to 2 where they were.
        for (i in items.size - 1 downTo 0) {
            val model = items[i]
            if (!newModels.contains(model)) {
                removeItem(i)
            }
        }
    }

    private fun applyAndAnimateAdditions(newModels: List<SearchItem>) {
        var i = 0
        val count = newModels.size
        while (i < count) {
            val model = newModels[i]
            if (!items.contains(model)) {
                addItem(i, model)
            }
            i++
        }
    }

    private fun applyAndAnimateMovedItems(newModels: List<SearchItem>) {
        // Trace: items [A, B] and models [B, A] need no removals or additions. At toPosition 1, A
        // is found at 0 and moved from 0 to 1, giving [B, A]. At toPosition 0, B is already at 0,
        // so nothing moves.
        for (toPosition in newModels.size - 1 downTo 0) {
            val model = newModels[toPosition]
            val fromPosition = items.indexOf(model)
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition)
            }
        }
    }

    private fun removeItem(position: Int): SearchItem {
        val model = items.removeAt(position)
        notifyItemRemoved(position)
        return model
    }

    private fun addItem(position: Int, model: SearchItem) {
        items.add(position, model)
        notifyItemInserted(position)
    }

    /**
     * Removing first and then inserting at toPosition gives the same final order that
     * notifyItemMoved(from, to) describes.
     */
    private fun moveItem(fromPosition: Int, toPosition: Int) {
        val model = items.removeAt(fromPosition)
        items.add(toPosition, model)
        notifyItemMoved(fromPosition, toPosition)
    }

}
