/*
 * Shows product groups as rows with a name, an icon loaded through Glide with a placeholder, and a
 * background highlighted when the item's selected flag is true. Only one row is meant to be
 * selected: selectedItemPosition marks it, and a tap, setSelected or updateDataSet moves the
 * selected flag between items and redraws the affected rows. A tap also reports the new item to
 * the registered listener. selectedProduct and products expose the current choice and list, and
 * the two extension functions at the end return the same values.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.lorriro.tez.R
import com.lorriro.tez.model.ProductGroupItem
import com.lorriro.tez.module.GlideApp
import com.lorriro.tez.widget.TezTextView

class ProductCategoryAdapter(val context: Context, private var items: List<ProductGroupItem> ) :
    RecyclerView.Adapter<ProductCategoryAdapter.MenuHolder>() {
    interface OnItemSelectListener {
        fun onItemSelection(itemSelected: ProductGroupItem)
    }

    private var onItemSelectListener: OnItemSelectListener? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder {
        return MenuHolder(
            LayoutInflater.from(context).inflate(
                R.layout.product_category_item,
                parent, false
            )
        )
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Starts at 0, so the first item counts as the selected product even before any item's flag
     * has been set.
     */
    private var selectedItemPosition = 0

    /**
     * Null only when the list is empty; otherwise it is the item at selectedItemPosition.
     */
    val selectedProduct:ProductGroupItem?
        get() = if (items.isNotEmpty()) items[selectedItemPosition] else null

    val products:List<ProductGroupItem>?
        get() = items

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {
        val item: ProductGroupItem = items[position]
        val type = holder.itemView.findViewById<TezTextView>(R.id.productType)
        type.text = item.groupName
        val layoutProductCategoryHolder =
            holder.itemView.findViewById<RelativeLayout>(R.id.layoutProductCategoryHolder)
        layoutProductCategoryHolder.setBackgroundColor(getBgColor(item))
        val imageContainer = holder.itemView.findViewById<ImageView>(R.id.productTypeIcon)
        GlideApp.with(context)
            .load(item.iconImageUrl)
            .placeholder(R.drawable.ic_plumber)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .into(imageContainer)

        holder.itemView.setOnClickListener {
            // Tapping the row that is already selected is ignored, so the listener is not called
            // again.
            if (selectedItemPosition == position) return@setOnClickListener
            onItemSelectListener?.onItemSelection(item)

            // The new row is flagged first, then the old one is cleared, and only then does the
            // index move; going from row 2 to row 5 redraws rows 5 and 2 and leaves
            // selectedItemPosition at 5.
            item.selected = true
            notifyItemChanged(position)

            items[selectedItemPosition].selected = false
            notifyItemChanged(selectedItemPosition)

            selectedItemPosition = position
        }
    }

    //Bg color of a row, highlighted when selected
    private fun getBgColor(item: ProductGroupItem): Int {
        // Any value of selected other than true, including null if the type allows it, gets the
        // grey background.
        return ContextCompat.getColor(
            context,
            if (item.selected == true) R.color.colorAmber400 else R.color.colorGrey100
        )
    }

    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    fun updateDataSet(products: List<ProductGroupItem>) {
        items = products
        if (items.isNotEmpty()) {
            // The previous selectedItemPosition is reused against the new list, and falls back to
            // the first item when the new list is shorter.
            if (selectedItemPosition >= items.size) selectedItemPosition = 0
            // Flags the item at the kept index so it binds highlighted; with an old index of 3 and
            // a new list of 2 items, the index resets to 0 and item 0 is flagged.
            items[selectedItemPosition].selected = true
        }
        notifyDataSetChanged()
    }

    fun setSelected(gId: Int?) {
        // Every item whose groupId equals gId is made selected, each time unflagging the row at
        // the current index first, so if several match, the last one ends as selectedItemPosition;
        // with no match nothing changes.
        items.forEachIndexed { index, item ->
            if (item.groupId == gId) {
                items[selectedItemPosition].selected = false
                notifyItemChanged(selectedItemPosition)

                //set selected
                item.selected = true
                notifyItemChanged(index)

                selectedItemPosition = index
            }
        }
    }

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}

/**
 * Extension that returns the same list as the products property.
 */
fun ProductCategoryAdapter.getProducts() = products

/**
 * Extension that returns the same item as selectedProduct, or null for an empty list.
 */
fun ProductCategoryAdapter.getSelectedProduct() = selectedProduct
