/*
 * Lists influencer types; each row shows the type text and an icon loaded through Glide, and a row
 * tap is passed to the registered OnItemSelectListener. updateDataSet replaces the whole list and
 * refreshes every row. The extension overload accepts a read-only list by copying it into a new
 * mutable list first.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.lorriro.tez.R
import com.lorriro.tez.model.InfluencerItem
import com.lorriro.tez.module.GlideApp
import com.lorriro.tez.widget.TezTextView

class InfluencerAdapter(
    val context: Context, private var items: MutableList<InfluencerItem>
) :
    RecyclerView.Adapter<InfluencerAdapter.MenuHolder>() {
    private var onItemSelectListener: OnItemSelectListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder = MenuHolder(
        LayoutInflater.from(context).inflate(R.layout.influencer_item, parent, false)
    )

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<TezTextView>(R.id.influencerType).text =
            item.influencerType
        GlideApp.with(context).load(item.influencerIcon)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .into(holder.itemView.findViewById<ImageView>(R.id.influencerTypeIcon))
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
        fun onItemSelection(itemSelected: InfluencerItem)
    }

    /**
     * Keeps the passed list itself, so later changes the caller makes to that list appear on the
     * next refresh. A MutableList argument reaches this member rather than the extension, because
     * members take precedence over extensions; the read-only overload copies with toMutableList,
     * so the caller's list is never changed.
     */
    fun updateDataSet(influencerItems: MutableList<InfluencerItem>) {
        this.items = influencerItems
        notifyDataSetChanged()
    }


    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}

/**
 * The list screens hand over the read-only list their view model keeps.
 */
fun InfluencerAdapter.updateDataSet(influencerItems: List<InfluencerItem>) = updateDataSet(influencerItems.toMutableList())
