/*
 * Lists the products picked for a customer order so they can be confirmed, one row per Product.
 * The action string fixed at construction picks the mode. In view mode the count field is disabled
 * and the plus and minus icons are hidden; with any other action they are usable. Binding only
 * sets values and visibility and attaches no listeners.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.model.isd.Product
import com.lorriro.tez.widget.TezButton
import com.lorriro.tez.widget.TezEditText
import com.lorriro.tez.widget.TezTextView

class ISDCustomerProductConfirmationAdapter(
    private val context: Context,
    private val action: String,
    private var item: List<Product>
) :
    RecyclerView.Adapter<ISDCustomerProductConfirmationAdapter.MenuHolder>() {
    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    companion object{
        const val TYPE_VIEW_CATEGORY = 0x0001
        const val TYPE_VIEW_SUB_CATEGORY = 0x0002
    }

    override fun getItemCount(): Int {
        return item.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder {
        val view = LayoutInflater.from(context).inflate(
            R.layout.isd_cus_product_confirmation_selected_item,
            parent, false
        )
        return MenuHolder(
            view
        )

    }

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {

        val item = this.item[position]
        holder.itemView.findViewById<TezTextView>(R.id.productCategoryName).text =
            item.groupName
        // Every row shows the size of the whole list, so three products give "3 Units" on each
        // row.
        holder.itemView.findViewById<TezButton>(R.id.units).text =
            this.item.size.toString() +" Units"

        holder.itemView.findViewById<TezTextView>(R.id.productName).text =
            this.item[position].materialDescription

        holder.itemView.findViewById<TezEditText>(R.id.productCount).setText(
            this.item[position].item.toString()
        )

        // Puts the cursor after the count just set, for example at index 2 after "12".
        holder.itemView.findViewById<TezEditText>(R.id.productCount).setSelection(holder.itemView.findViewById<TezEditText>(
            R.id.productCount).length())
        holder.itemView.findViewById<TezEditText>(R.id.productCount).isEnabled = !isViewMode()

        // INVISIBLE rather than GONE keeps the icons' space, so rows line up the same way in both
        // modes.
        holder.itemView.findViewById<ImageView>(R.id.productIncrement).visibility =
            if (isViewMode()) View.INVISIBLE else View.VISIBLE
        holder.itemView.findViewById<ImageView>(R.id.productDecrement).visibility =
            if (isViewMode()) View.INVISIBLE else View.VISIBLE
        // Set on every bind because holders are recycled.
        holder.itemView.findViewById<View>(R.id.breaker).visibility = View.VISIBLE
    }

    /**
     * Exact, case-sensitive match; any other action string means edit mode.
     */
    private fun isViewMode() : Boolean =
        "ACTION_ORDER_PRODUCT_VIEW_MODE_CUS" == action
}
