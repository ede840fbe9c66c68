/*
 * Shows a flat list that mixes group header rows and product rows, picking each row's layout from
 * the entry's type field, and lets the user edit showroom, warehouse and replacement counts on
 * product rows. When an edit is confirmed, the row's handler reads the field and passes the number
 * to a setter. The setter finds the header whose groupId matches the product's, swaps the
 * product's old count in the header's total for the new one, stores the new count on the product
 * and redraws both rows. Header and product objects are changed in place, so getItemList and
 * itemList return the edited data. In view mode all three fields are disabled.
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
import com.lorriro.tez.model.ProductSubCategory
import com.lorriro.tez.util.onActionDone
import com.lorriro.tez.widget.TezButton
import com.lorriro.tez.widget.TezEditText
import com.lorriro.tez.widget.TezTextView

/**
 * The action value only switches rows between editable and read-only.
 */
class ISDProductConfirmationAdapter(
    private val context: Context,
    private val action: String,
    private var item: List<ProductCategoryData>
) : RecyclerView.Adapter<ISDProductConfirmationAdapter.MenuHolder>() {

    /**
     * Matched against ProductCategoryData.type by getItemViewType. onCreateViewHolder gives the
     * product layout to any type other than 1, but onBindViewHolder fills only types 1 and 2.
     */
    companion object {
        const val TYPE_VIEW_CATEGORY = 1
        const val TYPE_VIEW_SUB_CATEGORY = 2
    }

    private var onItemSelectListener: OnItemSelectListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder {
        val mViewHolder: MenuHolder
        if (viewType == TYPE_VIEW_CATEGORY) {
            val view = LayoutInflater.from(context).inflate(R.layout.isd_product_selected_header_item, parent, false)
            mViewHolder = MenuHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.isd_product_confirmation_selected_item, parent, false)
            mViewHolder = MenuHolder(view)
        }
        return mViewHolder
    }

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {
        when (holder.itemViewType) {
            TYPE_VIEW_CATEGORY -> {
                // The header row shows the group's showroom total, which setQuantity keeps
                // current. The warehouse and replacement totals are stored on the header but not
                // shown here.
                val productCategory = item[holder.layoutPosition].productCategory
                holder.itemView.findViewById<TezTextView>(R.id.productCategoryName).text = productCategory?.groupName
                val name = productCategory?.quantity
                holder.itemView.findViewById<TezButton>(R.id.units).text = "${name.toString()} Units"
            }

            TYPE_VIEW_SUB_CATEGORY -> {
                val productSubCategory = item[holder.layoutPosition].productSubCategory
                holder.itemView.findViewById<TezTextView>(R.id.productName).text = productSubCategory?.subCategoryName
                holder.itemView.findViewById<TezEditText>(R.id.showRoomproductCount).setText("${productSubCategory?.quantity}")
                // Each field's cursor is moved to the end of its text after the text is set.
                holder.itemView.findViewById<TezEditText>(R.id.showRoomproductCount).setSelection(holder.itemView.findViewById<TezEditText>(R.id.showRoomproductCount).length())
                // A missing or empty warehouse count is shown as 0, matching how the handlers read
                // an empty field.
                if(productSubCategory?.warehouse_item.isNullOrEmpty()){
                    holder.itemView.findViewById<TezEditText>(R.id.wareHouseproductCount).setText("0")
                }else{
                    holder.itemView.findViewById<TezEditText>(R.id.wareHouseproductCount).setText("${productSubCategory?.warehouse_item}")
                }
                holder.itemView.findViewById<TezEditText>(R.id.wareHouseproductCount).setSelection(holder.itemView.findViewById<TezEditText>(R.id.wareHouseproductCount).length())
                if(productSubCategory?.replacement_item.isNullOrEmpty()){
                    holder.itemView.findViewById<TezEditText>(R.id.replacementproductCount).setText("0")
                }else{
                    holder.itemView.findViewById<TezEditText>(R.id.replacementproductCount).setText("${productSubCategory?.replacement_item}")
                }
                holder.itemView.findViewById<TezEditText>(R.id.replacementproductCount).setSelection(holder.itemView.findViewById<TezEditText>(R.id.replacementproductCount).length())
                // Only the exact view-mode action disables the fields. Every bind sets isEnabled
                // again, so a recycled row does not keep an older state.
                holder.itemView.findViewById<TezEditText>(R.id.showRoomproductCount).isEnabled = !isViewMode()
                holder.itemView.findViewById<TezEditText>(R.id.wareHouseproductCount).isEnabled = !isViewMode()
                holder.itemView.findViewById<TezEditText>(R.id.replacementproductCount).isEnabled = !isViewMode()
                // INVISIBLE keeps the divider's space, so row height does not change. The divider
                // is hidden only when the next row is a header, and it always shows on the last
                // row.
                holder.itemView.findViewById<View>(R.id.breakerView).visibility = if (shouldHideBreaker(holder.layoutPosition)) View.INVISIBLE else View.VISIBLE
                // Both the done-action hook and the widget's ActionCallback go to the same handler
                // for each field. The callback's action and item arguments are ignored. Handlers
                // are attached again on every bind, so a recycled holder acts on the product it
                // was most recently bound to.
                holder.itemView.findViewById<TezEditText>(R.id.showRoomproductCount).onActionDone { onQuantityChanged(holder, productSubCategory) }
                holder.itemView.findViewById<TezEditText>(R.id.wareHouseproductCount).onActionDone { onWareHouseQuantityChanged(holder, productSubCategory) }
                holder.itemView.findViewById<TezEditText>(R.id.replacementproductCount).onActionDone { onReplacementQuantityChanged(holder, productSubCategory) }
                holder.itemView.findViewById<TezEditText>(R.id.showRoomproductCount).setActionCallBack(object : ActionCallback {
                    override fun onActionPerformed(action: String, item: Any?) {
                        onQuantityChanged(holder, productSubCategory)
                    }
                })
                holder.itemView.findViewById<TezEditText>(R.id.wareHouseproductCount).setActionCallBack(object : ActionCallback {
                    override fun onActionPerformed(action: String, item: Any?) {
                        onWareHouseQuantityChanged(holder, productSubCategory)
                    }
                })
                holder.itemView.findViewById<TezEditText>(R.id.replacementproductCount).setActionCallBack(object : ActionCallback {
                    override fun onActionPerformed(action: String, item: Any?) {
                        onReplacementQuantityChanged(holder, productSubCategory)
                    }
                })
            }
        }
    }

    /**
     * An empty field counts as 0. The number goes to the setter together with the row's current
     * layout position.
     */
    private fun onReplacementQuantityChanged(holder: MenuHolder, productSubCategory: ProductSubCategory?) {
        holder.itemView.findViewById<TezEditText>(R.id.replacementproductCount).text.toString().apply {
            setReplacementQuantityChanged(productSubCategory, this.ifEmpty { 0 }.toString().toInt(), holder.layoutPosition)
        }
    }

    // Replaces this sub-category's old value in its group total with the new one
    private fun setReplacementQuantityChanged(item: ProductSubCategory?, replacementquantityVal: Int, position: Int) {
        // The header is found by groupId across the whole list, so it does not have to sit right
        // above the product row.
        var updateIndex=this.item.indexOfFirst { productCategoryData -> productCategoryData.productCategory?.groupId == item?.groupId}
        var replacementValue: Int? = null
        // If the header has no replacement total yet, it takes the new value as it is, without
        // adding other products' counts.
        if(this.item[updateIndex].productCategory?.replacement_item.isNullOrEmpty()){
            this.item[updateIndex].productCategory?.replacement_item = "$replacementquantityVal"
            item?.replacement_item = "$replacementquantityVal"
        }else{
            // Otherwise the product's old count, with empty counting as 0, is taken out and the
            // new one is added. For example, header 10, old 3 and new 5 give 10 - 3 + 5 = 12.
            var replacementDifference = this.item[updateIndex].productCategory?.replacement_item?.toInt()?.minus(item?.replacement_item?.ifEmpty { "0" }?.toInt() ?: 0)
            replacementValue = replacementDifference?.plus(replacementquantityVal)
            this.item[updateIndex].productCategory?.replacement_item = replacementValue.toString()
            item?.replacement_item = "$replacementquantityVal"
        }
        if(updateIndex != -1){
            notifyItemChanged(updateIndex)
        }
        // Both rows are redrawn so the header total and the product field show the stored values.
        notifyItemChanged(position)
    }

    private fun onWareHouseQuantityChanged(holder: MenuHolder, productSubCategory: ProductSubCategory?) {
        holder.itemView.findViewById<TezEditText>(R.id.wareHouseproductCount).text.toString().apply {
            setWareHouseQuantity(productSubCategory, this.ifEmpty { 0 }.toString().toInt(), holder.layoutPosition)
        }
    }

    // Replaces this sub-category's old value in its group total with the new one
    private fun setWareHouseQuantity(item: ProductSubCategory?, wareHousequantityVal: Int, position: Int) {
        // These are the same steps as in setReplacementQuantityChanged, applied to warehouse_item.
        // For example, header 7, old 2 and new 0 give 5.
        var updateIndex = this.item.indexOfFirst { productCategoryData -> productCategoryData.productCategory?.groupId == item?.groupId}
        var wareHouseValue: Int? = null
        if(this.item[updateIndex].productCategory?.warehouse_item.isNullOrEmpty()){
            this.item[updateIndex].productCategory?.warehouse_item = "$wareHousequantityVal"
            item?.warehouse_item = "$wareHousequantityVal"
        }else{
            var wareHouseDifference = this.item[updateIndex].productCategory?.warehouse_item?.toInt()?.minus(item?.warehouse_item?.ifEmpty { "0" }?.toInt() ?: 0)
            wareHouseValue = wareHouseDifference?.plus(wareHousequantityVal)
            this.item[updateIndex].productCategory?.warehouse_item = (wareHouseValue).toString()
            item?.warehouse_item = "$wareHousequantityVal"
        }
        if(updateIndex != -1){
            notifyItemChanged(updateIndex)
        }
        notifyItemChanged(position)
    }

    private fun onQuantityChanged(holder: MenuHolder, productSubCategory: ProductSubCategory?) {
        holder.itemView.findViewById<TezEditText>(R.id.showRoomproductCount).text.toString().apply {
            setQuantity(productSubCategory, this.ifEmpty { 0 }.toString().toInt(), holder.layoutPosition)
        }
    }

    // Replaces this sub-category's old value in its group total with the new one
    private fun setQuantity(item: ProductSubCategory?, quantityVal: Int, position: Int) {
        // Unlike the other two setters, this one has no first-value case. A null product quantity
        // counts as 0, but a null header quantity makes the result null, so the header stays null.
        // For example, header 20, old 4 and new 6 give 22.
        var updateIndex = this.item.indexOfFirst { productCategoryData -> productCategoryData.productCategory?.groupId == item?.groupId}
        var showRoomValue: Int? = null
        var showRoomDifference = this.item[updateIndex].productCategory?.quantity?.minus(item?.quantity ?: 0)
        showRoomValue = showRoomDifference?.plus(quantityVal)
        this.item[updateIndex].productCategory?.quantity = showRoomValue
        item?.quantity = quantityVal
        if(updateIndex != -1){
            notifyItemChanged(updateIndex)
        }
        notifyItemChanged(position)
    }

    override fun getItemCount(): Int {
        return item.size
    }

    override fun getItemViewType(position: Int): Int {
        return item[position].type
    }

    /**
     * Any other action string leaves the three count fields editable.
     */
    private fun isViewMode(): Boolean = "ACTION_ORDER_PRODUCT_VIEW_MODE" == action

    /**
     * The size check stops position + 1 from going past the last row before the next row's type is
     * read.
     */
    private fun shouldHideBreaker(position: Int): Boolean = (position != item.size - 1) && (getItemViewType(position + 1) == TYPE_VIEW_CATEGORY)

    public fun setOnItemSelectListener(onItemSelectListener: ISDProductConfirmationAdapter.OnItemSelectListener?) {
        // Stores the listener and replaces any one set earlier. Passing null clears it.
        this.onItemSelectListener = onItemSelectListener
    }

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    public interface OnItemSelectListener {
        fun onItemSelection(subCategorySelected: ProductSubCategory)
    }

    /**
     * Replaces the list reference and redraws every row. Edits made before this call stay on the
     * objects of the old list.
     */
    fun updateDataSet(products: List<ProductCategoryData>) {
        item = products
        notifyDataSetChanged()
    }

    /**
     * Returns the adapter's own list, not a copy, so the caller sees the counts edited in place.
     */
    public fun getItemList(): List<ProductCategoryData> {
        return item
    }
}

/**
 * A property-style shortcut for getItemList(), returning the same live list.
 */
val ISDProductConfirmationAdapter.itemList get() = getItemList()
