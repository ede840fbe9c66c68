/*
 * Lists product groups by groupName; each row holds a nested sub-category RecyclerView that is
 * shown only for the expanded row. A tap toggles the row: the expanded row collapses, and any
 * other row becomes the only expanded one. The listener then gets the item and that row's nested
 * list, and every row is rebound. The expanded state is stored by position, so updateData keeps
 * whatever position was last expanded.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lorriro.tez.R
import com.lorriro.tez.model.ProductListItem
import com.lorriro.tez.widget.TezTextView

class SelectedProductAdapter(val context: Context, private var items: List<ProductListItem>) :
    RecyclerView.Adapter<SelectedProductAdapter.MenuHolder>() {

    private var onItemSelectListener: OnItemSelectListener? = null
    /**
     * Holds at most one position, because the click handler always clears it before adding.
     */
    private var mProductListVisiblePositions = mutableListOf<Int>()

    interface OnItemSelectListener {
        fun onItemSelection(itemSelected: ProductListItem, productList: RecyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.prospect_product_item, parent, false)
        return MenuHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<TezTextView>(R.id.productName).text = item.groupName
        // Rows not in the expanded set hide their nested list, so after notifyDataSetChanged only
        // the expanded row shows one.
        holder.itemView.findViewById<RecyclerView>(R.id.productSubCategoryList).visibility = if (isProductListVisible(holder.layoutPosition)) android.view.View.VISIBLE else android.view.View.GONE
        holder.itemView.setOnClickListener {
            // Only one product's sub category list is expanded at a time
            if (isProductListVisible(holder.layoutPosition))
                mProductListVisiblePositions.clear()
            else {
                mProductListVisiblePositions.clear()
                mProductListVisiblePositions.add(holder.layoutPosition)
            }
            // The listener gets the tapped row's nested list before the rebind, whether the row is
            // opening or closing.
            onItemSelectListener?.onItemSelection(
                item,
                holder.itemView.findViewById<RecyclerView>(R.id.productSubCategoryList)
            )
            notifyDataSetChanged()
        }
    }

    private fun isProductListVisible(position: Int): Boolean {
        return mProductListVisiblePositions.any { it == position }
    }

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    fun setOnItemSelectListener(onItemSelectListener: SelectedProductAdapter.OnItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener

    }

    fun updateData(distinctBy: List<ProductListItem>) {
        items = distinctBy
        notifyDataSetChanged()
    }

    /**
     * Each position gets its own view type, so RecyclerView only reuses a holder for the same
     * position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

}
