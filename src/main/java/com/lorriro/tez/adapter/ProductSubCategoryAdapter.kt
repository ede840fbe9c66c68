/*
 * Shows product subcategories with a quantity field and plus and minus buttons. Alongside them it
 * keeps a selection list of the items the user has changed, matched by productId. Each quantity
 * change, whether typed and confirmed or stepped with a button, updates the item in place, keeps
 * its selection entry current and redraws the row. A row whose quantity is zero gets a grey
 * background and any other row a bordered one, decided on bind and again when a typed value is
 * confirmed. The extension functions at the end accept read-only lists and hand the adapter a
 * mutable copy.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.model.ProductSubCategory
import com.lorriro.tez.util.onActionDone
import com.lorriro.tez.widget.TezEditText
import com.lorriro.tez.widget.TezTextView

/**
 * RecyclerView Adapter to display product Item
 */
class ProductSubCategoryAdapter(val context: Context, private var subCategories: MutableList<ProductSubCategory>)
    : RecyclerView.Adapter<ProductSubCategoryAdapter.MenuHolder>() {
    private var onItemSelectListener: OnItemSelectListener? = null
    /**
     * Holds the items whose quantity the user has set, with one entry per productId as the update
     * paths keep it. Callers can read it or replace it with their own list.
     */
    private var selectedProductList : MutableList<ProductSubCategory> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.product_select_item, parent, false)
        return MenuHolder(view)
    }

    override fun getItemCount(): Int {
        return subCategories.size
    }

    fun getSelectedProducts() = selectedProductList

    fun setSelectedProducts(productList: MutableList<ProductSubCategory>) {
        // Stores the given list itself, so later steps and typed changes modify the caller's list.
        this.selectedProductList = productList
    }

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {
        val productSubCategoryItem = subCategories[holder.layoutPosition]

        val productQuantity = productSubCategoryItem?.quantity
        // Only an exact 0 turns the row grey; a null quantity falls through to the bordered
        // branch.
        if(productQuantity == 0){
            holder.itemView.findViewById<ConstraintLayout>(R.id.parentConstraint).background =
                ContextCompat.getDrawable(
                    context,
                    R.color.colorGrey300
                )
        }else{
            holder.itemView.findViewById<ConstraintLayout>(R.id.parentConstraint).background =
                ContextCompat.getDrawable(
                    context,
                    R.drawable.layout_border
                )
        }

        holder.itemView.findViewById<TezTextView>(R.id.productName).text = productSubCategoryItem.subCategoryName
        holder.itemView.findViewById<TezEditText>(R.id.productCount).setText(productSubCategoryItem.quantity.toString())
        // Moves the cursor to the end of the text just set, so typing adds to the current value.
        holder.itemView.findViewById<TezEditText>(R.id.productCount).setSelection(holder.itemView.findViewById<TezEditText>(R.id.productCount).length())

        // Both the done action and the field's own action callback commit the typed value through
        // onQuantityChange.
        holder.itemView.findViewById<TezEditText>(R.id.productCount).onActionDone {
            onQuantityChange(holder, productSubCategoryItem)
        }

        holder.itemView.findViewById<TezEditText>(R.id.productCount).setActionCallBack(object :
            ActionCallback {
            override fun onActionPerformed(actionKey: String, item: Any?) {
                onQuantityChange(holder, productSubCategoryItem)
            }
        })

        // setOnClickListener replaces any listener from an earlier bind, so a recycled row only
        // steps the item bound to it now.
        holder.itemView.findViewById<ImageView>(R.id.productIncrement).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                incrementQuantity(holder.layoutPosition, productSubCategoryItem)
            }
        })

        holder.itemView.findViewById<ImageView>(R.id.productDecrement).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                decrementQuantity(holder.layoutPosition, productSubCategoryItem)
            }
        })
    }

    private fun onQuantityChange(holder: MenuHolder, item: ProductSubCategory){
        val quantityStr = holder.itemView.findViewById<TezEditText>(R.id.productCount).text.toString()
        // An empty field counts as 0, which also greys the row.
        val quantity = if(quantityStr.isNotEmpty()) quantityStr.toInt() else 0
        if(quantity != 0){
            holder.itemView.findViewById<ConstraintLayout>(R.id.parentConstraint).background =
                ContextCompat.getDrawable(
                    context,
                    R.drawable.layout_border
                )
        }else{
            holder.itemView.findViewById<ConstraintLayout>(R.id.parentConstraint).background =
                ContextCompat.getDrawable(
                    context,
                    R.color.colorGrey300
                )
        }

        // layoutPosition is read at commit time, so the redraw targets the row where it sits now.
        setQuantity(item, quantity, holder.layoutPosition)
    }

    /**
     * Replaces the entry with the same productId or appends a new one. A quantity of 0 stays in
     * the selection here, unlike in decrementQuantity, which drops it.
     */
    private fun setQuantity(item: ProductSubCategory, quantity:Int, position:Int){
        item.quantity = quantity
        val index = selectedProductList.indexOfFirst { productItem ->
            productItem.productId == item.productId
        }
        if(index != -1)
            selectedProductList[index]  = item
        else
            selectedProductList.add(item)
        notifyItemChanged(position)
    }

    private fun incrementQuantity(position: Int, item: ProductSubCategory){
        // The safe call leaves a null quantity null, yet the item is still added to the selection.
        item.quantity = item.quantity?.plus(1)
        val index = selectedProductList.indexOfFirst { productItem ->
            productItem.productId == item.productId
        }
        if(index != -1)
            selectedProductList[index] = item
        else
            selectedProductList.add(item)

        notifyItemChanged(position)
    }

    private fun decrementQuantity(position: Int, item: ProductSubCategory){
        val index = selectedProductList.indexOfFirst { productItem ->
            productItem.productId == item.productId
        }

        // At 0 the minus button does nothing. An item not yet in the selection is decremented but
        // not added. For example, an entry at 1 drops to 0 and is removed from the selection,
        // while an entry at 3 drops to 2 and is replaced.
        if(item.quantity != 0){
            item.quantity = item.quantity?.minus(1)
            if(index != -1) {
                if(item.quantity == 0){
                    selectedProductList.removeAt(index)
                }else selectedProductList[index] = item
            }
            notifyItemChanged(position)
        }
    }

    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    fun updateDataSet(products: MutableList<ProductSubCategory>) {
        // Swaps in the given list by reference and leaves the selection untouched, so items
        // selected from earlier data remain in it.
        this.subCategories = products
        notifyDataSetChanged()
    }

    fun clear() {
        // Empties the current list itself, which may be a list a caller passed to updateDataSet.
        subCategories.clear()
        notifyDataSetChanged()
    }

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnItemSelectListener {
        fun onItemSelection(subCategorySelected: ProductSubCategory)
    }
}

/**
 * The setter passes a MutableList, so the member overload is chosen and no copy is made, unlike
 * the List extension below.
 */
var ProductSubCategoryAdapter.selectedProducts
    get() = getSelectedProducts()
    set(value) = setSelectedProducts(value)

/**
 * Take the screens' read-only lists; the adapter holds a mutable copy of each.
 */
fun ProductSubCategoryAdapter.updateDataSet(products: List<ProductSubCategory>) =
    updateDataSet(products.toMutableList())

/**
 * The JVM name stops this static function from clashing with the selectedProducts setter, which
 * also compiles to a static setSelectedProducts taking the adapter and a list.
 */
@JvmName("setSelectedProductList")
fun ProductSubCategoryAdapter.setSelectedProducts(productList: List<ProductSubCategory>) =
    setSelectedProducts(productList.toMutableList())
