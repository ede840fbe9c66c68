/*
 * Shows the home menu as rows with an icon and a title, and records the current choice in
 * selected. A row click, registering a listener and setSelectedItem all first call the listener
 * with the new item and the previous one, and only then update selected. Because of that order the
 * callback always sees the old selection. Registering a listener on a non-empty list selects the
 * first item at once.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.model.HomeMenuItem
import com.lorriro.tez.widget.TezTextView

class HomeMenuAdapter(val context: Context, private var items: List<HomeMenuItem>) :
        RecyclerView.Adapter<HomeMenuAdapter.MenuHolder>() {

    private var onItemSelectListener: OnMenuItemSelectListener? = null

    private var selected: HomeMenuItem? = null

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnMenuItemSelectListener {
        fun onItemSelection(itemSelected: HomeMenuItem, prevItemSelected: HomeMenuItem?)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder {
        return MenuHolder(LayoutInflater.from(context).inflate(R.layout.home_menu_item, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<ImageView>(R.id.menuIcon).setImageResource(item.imageId)
        holder.itemView.findViewById<TezTextView>(R.id.title).text = item.title

        holder.itemView.setOnClickListener {
            onItemSelectListener?.onItemSelection(item, selected)
            // Updated after the callback, so prevItemSelected is the item that was current before
            // this click.
            selected = item
        }
    }

    fun setOnMenuItemSelectListener(onItemSelectListener: OnMenuItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
        if (items.isNotEmpty()) {
            // On the first registration selected is still null, so prevItemSelected is null; a
            // later registration passes the current choice.
            onItemSelectListener?.onItemSelection(items[0], selected)
            selected = items[0]
        }
    }

    fun setSelectedItem(@StringRes menuId: Int) {
        // Items are matched by comparing their titles with the localized string for menuId, and
        // the first match wins.
        val title = context.getString(menuId)
        for (item: HomeMenuItem in items) {
            if (item.title == title) {
                // Even with no listener set, selected still moves to the matched item.
                onItemSelectListener?.onItemSelection(item, selected)
                selected = item
                return
            }
        }
        // Reached only when no title matches; in that case neither selected nor the listener is
        // touched.
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    fun getSelectedMenu(): HomeMenuItem? {
        return selected
    }
}
