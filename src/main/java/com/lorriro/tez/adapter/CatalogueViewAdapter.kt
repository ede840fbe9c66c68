/*
 * Shows a list of catalogue entries, each as a single cover image, and reports taps to an optional
 * listener. Each row inflates the catalogue_view_item layout, binding sets the image from the
 * entry's cover resource, and the click handler passes that entry to whichever listener was last
 * set.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lorriro.tez.R
import com.lorriro.tez.model.CatalogueViewItem

import kotlinx.android.synthetic.main.catalogue_view_item.view.*

class CatalogueViewAdapter(
    val context: Context,
    private var items: List<CatalogueViewItem>
    ) : RecyclerView.Adapter<CatalogueViewAdapter.MenuHolder>() {
    // Null until setOnItemSelectListener is called; taps do nothing while it is null.
    private var onItemSelectListener: OnItemSelectListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder =
        MenuHolder(
            LayoutInflater.from(context)
                .inflate(R.layout.catalogue_view_item, parent, false)
        )

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {
        items[position].also { menuItem ->
            with(holder.itemView) {
                influencerTypeIcon.setImageResource(menuItem.catalogueCoverImage)
            }
            // The listener is read when the tap happens, so a listener set after binding still
            // receives taps.
            holder.itemView.setOnClickListener {
                onItemSelectListener?.onItemSelection(menuItem)
            }
        }
    }

    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnItemSelectListener {
        fun onItemSelection(itemSelected: CatalogueViewItem)
    }

}
