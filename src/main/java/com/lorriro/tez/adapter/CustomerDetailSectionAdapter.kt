/*
 * Shows customer detail sections as tappable cards, one of which is marked as selected. Each
 * item's selected flag sets the card background, label colour and icon tint at bind time. A tap
 * notifies the listener, then clears every flag, sets the tapped one and redraws all rows.
 * updateData swaps in a new list without touching its flags.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView

import com.lorriro.tez.R
import com.lorriro.tez.model.CustomerSectionItem

import kotlinx.android.synthetic.main.customer_detail_section_item.view.*

class CustomerDetailSectionAdapter(
    val context: Context,
    private var items: List<CustomerSectionItem>
) : RecyclerView.Adapter<CustomerDetailSectionAdapter.MenuHolder>() {

    private var onItemSelectListener: OnItemSelectListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder =
        MenuHolder(
            LayoutInflater.from(context)
                .inflate(R.layout.customer_detail_section_item, parent, false)
        )

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(
        holder: MenuHolder,
        position: Int
    ) {
        items[position].also { item ->
            with(holder.itemView) {
                influencerType.text = item.sectionName
                influencerTypeIcon.setImageResource(item.sectionIcon)
                layoutSection.setCardBackgroundColor(getCardBgColor(item))
                influencerType.setTextColor(item.selected.getColorByState())
                influencerTypeIcon.setTint(item.selected)
            }
            // The listener runs before the flags change, so the item passed to it still carries
            // its previous selected value.
            holder.itemView.setOnClickListener {
                onItemSelectListener?.onItemSelection(item)
                tintItems(position)
            }
        }
    }

    // Amber card when selected, black otherwise.
    private fun getCardBgColor(item: CustomerSectionItem): Int {
        return ContextCompat.getColor(
            context,
            if (item.selected) R.color.colorAmber400 else R.color.colorBlack700
        )
    }


    // Tints the drawable already set on the view, so it must come after setImageResource in the
    // bind.
    private fun ImageView.setTint(isSelected: Boolean) {
        val drawable: Drawable = drawable
        DrawableCompat.setTint(drawable, isSelected.getColorByState())
    }

    @ColorInt
    private fun Boolean.getColorByState(): Int {
        return ContextCompat.getColor(
            context,
            if (this) R.color.colorDarkNavyBlue else R.color.colorDoveGrey600
        )
    }

    // For example, with three sections and a tap at position 2, the flags become false, false,
    // true and every row rebinds with the new colours.
    private fun tintItems(position: Int) {
        for (item in items.listIterator()) {
            item.selected = false
        }
        items[position].selected = true
        notifyDataSetChanged()
    }

    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    fun updateData(items: List<CustomerSectionItem>) {
        this.items = items
        this.notifyDataSetChanged()
    }

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnItemSelectListener {
        fun onItemSelection(itemSelected: CustomerSectionItem)
    }
}
