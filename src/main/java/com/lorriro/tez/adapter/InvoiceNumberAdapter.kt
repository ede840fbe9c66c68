/*
 * Lists invoices as expandable rows, each holding a nested product list that is shown for at most
 * one row at a time. A tap updates the expanded position, then hands the tapped invoice and its
 * nested RecyclerView to the listener so the caller can fill it. It then rebinds every row, so
 * each row's visibility follows the new state.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.model.isd.ListingX
import com.lorriro.tez.widget.TezTextView

class InvoiceNumberAdapter(val context: Context, private var items: List<ListingX>) : RecyclerView.Adapter<InvoiceNumberAdapter.MenuHolder>() {

    private var onItemSelectListener: OnItemSelectListener? = null

    /**
     * Holds the expanded row's layout position; the click handler keeps it to zero or one entry.
     */
    private var mProductListVisiblePositions: MutableList<Int> = arrayListOf()


    interface OnItemSelectListener {
        fun onItemSelection(itemSelected: ListingX, productList : RecyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder {
        val newsLayout = LayoutInflater.from(context).inflate(R.layout.prospect_product_item, parent, false)
        return MenuHolder(newsLayout)
    }

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {

        val item = items[position]

        // Puts a drop-down arrow on the right of the invoice title to mark the row as expandable.
        holder.itemView.findViewById<TezTextView>(R.id.productName).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down, 0)
        holder.itemView.findViewById<TezTextView>(R.id.productName).text = "Invoice No : ${item.invoiceNo} , ${item.invoiceDate}"


        holder.itemView.findViewById<RecyclerView>(R.id.productSubCategoryList).visibility = if (isProductListVisible(holder.layoutPosition)){
            View.VISIBLE
        } else {
            View.GONE
        }

        // Only one invoice can be expanded at a time; tapping toggles it
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Reads the position at click time, not at bind time. Tapping the open row
                // collapses it. Tapping another row, say row 5 while row 2 is open, replaces the
                // entry, so row 2 closes and row 5 opens.
                if (isProductListVisible(holder.layoutPosition)) {
                    mProductListVisiblePositions.clear()
                } else {
                    mProductListVisiblePositions.clear()
                    mProductListVisiblePositions.add(holder.layoutPosition)
                }
                onItemSelectListener?.onItemSelection(item, holder.itemView.findViewById<RecyclerView>(R.id.productSubCategoryList))

                // Rebinds all rows so that the previously expanded row also hides its list.
                notifyDataSetChanged()
            }
        })

    }

    private fun isProductListVisible(position: Int): Boolean {
        return mProductListVisiblePositions.any { it == position }
    }

    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    /**
     * Each position gets its own view type, so a holder is only reused for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

}
