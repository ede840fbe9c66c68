/*
 * Shows a flat list of ProductCategoryData rows in a RecyclerView, where each row's type field
 * picks either a group header layout or a sub-category layout with a count field and plus and
 * minus buttons. Count edits go through incrementQuantity, decrementQuantity or setQuantity. Each
 * of these changes the sub-category's quantity, finds the header whose groupId matches, shifts
 * that header's quantity by the same amount, and then rebinds both rows. The adapter keeps the
 * list reference it is given and mutates its objects in place. In either view mode the count field
 * is disabled and the buttons are hidden.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lorriro.tez.R
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.model.ProductCategoryData
import com.lorriro.tez.model.ProductGroupItem
import com.lorriro.tez.model.ProductSubCategory
import com.lorriro.tez.util.onActionDone
import kotlinx.android.synthetic.main.product_confirmation_selected_item.view.*
import kotlinx.android.synthetic.main.product_selected_header_item.view.*

class ProductConfirmationAdapter(private val context: Context, private val action: String, private var item: MutableList<ProductCategoryData>) :
    RecyclerView.Adapter<ProductConfirmationAdapter.MenuHolder>() {

    // These are compared against ProductCategoryData.type. onCreateViewHolder gives the
    // sub-category layout to any type other than 1, but onBindViewHolder binds only 1 and 2.
    companion object {
        const val TYPE_VIEW_CATEGORY: Int = 1
        const val TYPE_VIEW_SUB_CATEGORY: Int = 2
    }

    interface OnItemSelectListener {
        fun onItemSelection(subCategorySelected: ProductSubCategory)
    }

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private var onItemSelectListener: OnItemSelectListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder {
        val menuHolder: MenuHolder = if (viewType == TYPE_VIEW_CATEGORY) {
            MenuHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.product_selected_header_item, parent, false)
            )
        } else {
            MenuHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.product_confirmation_selected_item, parent, false)
            )
        }
        return menuHolder
    }

    override fun getItemCount(): Int {
        return item.size
    }

    // Each row's own type decides its layout, so the order of the list alone decides where headers
    // appear.
    override fun getItemViewType(position: Int): Int {
        return item.get(position).type
    }

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {
        if (holder.getItemViewType() == TYPE_VIEW_CATEGORY) {
            if (action == "ACTION_ORDER_PRODUCT_VIEW_MODE_CUS") {
                holder.itemView.units.setVisibility(View.INVISIBLE)
            }
            // The row is read through layoutPosition rather than the position argument. A group
            // quantity of 12 shows as "12 Units".
            val categoryItem: ProductGroupItem? = item[holder.layoutPosition].productCategory
            holder.itemView.productCategoryName.setText(categoryItem?.groupName)
            holder.itemView.units.setText(
                categoryItem?.quantity.toString()
                    .toString() + " Units"
            )
        } else if (holder.getItemViewType() == TYPE_VIEW_SUB_CATEGORY) {
            val productSubCategory: ProductSubCategory? =
                item[holder.layoutPosition].productSubCategory
            if (action == "ACTION_ORDER_PRODUCT_VIEW_MODE_CUS") {
                // In the ACTION_ORDER_PRODUCT_VIEW_MODE_CUS mode the label also carries the net
                // amount, for example a name and an amount of 40 give "name - 40".
                holder.itemView.productName.text = productSubCategory?.subCategoryName.toString() + " - " + productSubCategory?.netAmount
            }else {
                holder.itemView.productName.text = productSubCategory?.subCategoryName
            }

            holder.itemView.productCount.setText(productSubCategory?.quantity.toString())
            // Puts the cursor after the last digit so that typing appends to the number.
            holder.itemView.productCount.setSelection(holder.itemView.productCount.length())
            holder.itemView.productCount.isEnabled = !isViewMode()
            holder.itemView.productIncrement.visibility =
                if (isViewMode()) View.INVISIBLE else View.VISIBLE
            holder.itemView.productDecrement.visibility =
                if (isViewMode()) View.INVISIBLE else View.VISIBLE
            // The divider is hidden when the next row is a header, and is shown on the last row.
            holder.itemView.breaker.visibility =
                if (shouldHideBreaker(holder.layoutPosition)) View.INVISIBLE else View.VISIBLE
            // The listeners capture productSubCategory as it was bound, but they read
            // holder.layoutPosition only when clicked, so the row they refresh is the holder's
            // current one.
            holder.itemView.productIncrement.setOnClickListener {
                incrementQuantity(
                    holder.layoutPosition,
                    productSubCategory
                )
            }
            holder.itemView.productDecrement.setOnClickListener {
                decrementQuantity(
                    holder.layoutPosition,
                    productSubCategory
                )
            }

            //update quantity when the keyboard action is done
            holder.itemView.productCount.onActionDone {
                // Both text callbacks go to onQuantityChanged, which reads the field's text at the
                // moment the event fires.
                onQuantityChanged(
                    holder,
                    productSubCategory
                )
            }
            //update quantity when the edit text reports an action
            holder.itemView.productCount.setActionCallBack(object : ActionCallback {
                override fun onActionPerformed(action: String, item: Any?) {
                    onQuantityChanged(holder, productSubCategory)
                }
            })
        }
    }

    // Both view-mode actions count here; ACTION_ORDER_PRODUCT_VIEW_MODE_CUS also changes the
    // labels in onBindViewHolder.
    private fun isViewMode(): Boolean {
        return action == "ACTION_ORDER_PRODUCT_VIEW_MODE" || action == "ACTION_ORDER_PRODUCT_VIEW_MODE_CUS"
    }

    // An empty field counts as 0. Any other text goes through toInt, which throws
    // NumberFormatException for non-numeric text or for values outside the Int range.
    private fun onQuantityChanged(holder: MenuHolder, productSubCategory: ProductSubCategory?) {
        val countValue = if (holder.itemView.productCount.text.toString()
                .isEmpty()
        ) 0 else holder.itemView.productCount.text.toString()
            .toInt()
        setQuantity(productSubCategory, countValue, holder.layoutPosition)
    }

    // Replaces the sub-category quantity and adjusts its group total by the difference
    private fun setQuantity(item: ProductSubCategory?, quantityVal: Int, position: Int) {
        // A linear search for the first header with the sub-category's groupId. If none matches,
        // index stays -1 and only the edited row is refreshed.
        var productCategory: ProductCategoryData? = null
        var index = -1
        for ((categoryIndex, productParentItem) in this.item.withIndex()) {
            if (productParentItem.productCategory?.groupId == item?.groupId) {
                productCategory = productParentItem
                index = categoryIndex
                break
            }
        }
        val quantityList: Int? = productCategory?.productCategory?.quantity
        // The old sub-quantity is removed from the group total before the new one is added. For
        // example, a total of 10 with this item at 3 and a new value of 5 gives 10 - 3 + 5 = 12.
        // If the header quantity is null, the result is null and the header's quantity becomes
        // null.
        val result: Int? = if (productCategory != null && quantityList != null) {
            quantityList.minus(item?.quantity ?: 0)
        } else null

        if (index != -1) this.item[index].productCategory?.quantity = result?.plus(quantityVal)
        // This must run after the total is computed, because that step reads the item's old
        // quantity.
        item?.quantity = quantityVal
        // The header row is rebound first so that its units label shows the new total, and then
        // the edited row is rebound.
        if (index != -1) notifyItemChanged(index)
        notifyItemChanged(position)
    }

    private fun incrementQuantity(position: Int, item: ProductSubCategory?) {
        // The !! throws NullPointerException if the quantity is null. Otherwise the group total
        // rises by one as well, for example from 7 to 8.
        item?.quantity = item?.quantity!!.plus(1)
        var productCategory: ProductCategoryData? = null
        var index = -1
        for ((categoryIndex, categoryData) in this.item.withIndex()) {
            if (categoryData.productCategory?.groupId == item.groupId) {
                productCategory = categoryData
                index = categoryIndex
                break
            }
        }
        val parentQuantity: Int? = productCategory?.productCategory?.quantity
        if (index != -1) this.item[index].productCategory?.quantity = parentQuantity?.plus(1)
        if (index != -1) notifyItemChanged(index)
        notifyItemChanged(position)
    }

    private fun decrementQuantity(position: Int, item: ProductSubCategory?) {
        // At 0 nothing changes, so the minus button never takes the item, or its group total, down
        // through this path. A null quantity passes this check and then throws at the !!.
        if (item?.quantity != 0) {
            item?.quantity = item?.quantity!!.minus(1)
            var productCategory: ProductCategoryData? = null
            var index = -1
            for ((categoryIndex, categoryData) in this.item.withIndex()) {
                if (categoryData.productCategory?.groupId == item!!.groupId) {
                    productCategory = categoryData
                    index = categoryIndex
                    break
                }
            }
            val parentQuantity: Int? = productCategory?.productCategory?.quantity
            if (index != -1) this.item[index].productCategory?.quantity = parentQuantity?.minus(1)
            if (index != -1) notifyItemChanged(index)
            notifyItemChanged(position)
        }
    }

    // Returns true only when a next row exists and is a header, so the last row never hides its
    // divider.
    private fun shouldHideBreaker(position: Int): Boolean {
        return position != item.size - 1 && getItemViewType(position + 1) == TYPE_VIEW_CATEGORY
    }

    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    // Stores the given list itself and rebinds every row, so later edits mutate the objects the
    // caller passed in.
    fun updateDataSet(products: MutableList<ProductCategoryData>) {
        this.item = products
        notifyDataSetChanged()
    }
}

/**
 * Takes the screens' read-only list; the adapter still holds that list itself.
 */
fun ProductConfirmationAdapter(context: Context, action: String, item: List<ProductCategoryData>) =
    ProductConfirmationAdapter(context, action, item as MutableList<ProductCategoryData>)

/**
 * The cast picks the member overload that takes MutableList, so the same list object is stored and
 * every row is rebound.
 */
fun ProductConfirmationAdapter.updateDataSet(products: List<ProductCategoryData>) =
    updateDataSet(products as MutableList<ProductCategoryData>)
