/*
 * Shows an editable list of product rows, each with its description, group name and an underlined
 * quantity that opens a numeric input dialog when tapped. The adapter edits the list it was given
 * in place. addItem appends a row, the remove icon deletes the row and then tells the registered
 * listener, and a confirmed dialog rewrites the item's quantity and redraws that row.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.model.ProductListItem
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.widget.TezTextView

/**
 * The context must be a TezActivity, because a tap on the quantity casts it to one to open the
 * dialog.
 */
class ProductDataCollectAdapter(val context: Context,
                                private var items: MutableList<ProductListItem>)
    : RecyclerView.Adapter<ProductDataCollectAdapter.MenuHolder>() {
    /**
     * This is optional: when it is null, rows are still removed but nobody is told.
     */
    private var onItemSelectListener: OnItemRemoveSelectListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.product_data_collect_item, parent, false)
        return MenuHolder(view)
    }

    fun addItem(item: ProductListItem) {
        items.add(item)
        // The new item is last, so its index is size - 1 after the add. For example, a list of 3
        // grows to 4 and row 3 is announced.
        notifyItemInserted(items.size - 1)
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made through it skip the notify
     * calls.
     */
    fun getItems() = items

    private fun removeItem(itemPosition: Int){
        items.removeAt(itemPosition)
        notifyItemRemoved(itemPosition)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {
        // Each click handler reads layoutPosition again instead of capturing position, so a row
        // that shifted after earlier removals still acts on its current index.
        val productItem = items[holder.layoutPosition]
        holder.itemView.findViewById<TezTextView>(R.id.productName).text =
            productItem.materialDescription
        holder.itemView.findViewById<TezTextView>(R.id.productId).text = productItem.groupName
        holder.itemView.findViewById<TezTextView>(R.id.productQuantity).text =
            (productItem.item ?: 0).toString()
        // OR-ing keeps the view's existing paint flags, and adding the underline again when a
        // recycled view is rebound changes nothing.
        holder.itemView.findViewById<TezTextView>(R.id.productQuantity).paintFlags =
            holder.itemView.findViewById<TezTextView>(R.id.productQuantity).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        holder.itemView.findViewById<ImageView>(R.id.removeItem).setOnClickListener(object :
            View.OnClickListener{
            override fun onClick(v: View?) {
                // The row is removed before the listener runs, and the listener receives the item
                // captured at bind time.
                removeItem(holder.layoutPosition)
                onItemSelectListener?.onItemRemoved(productItem)
            }
        })
        holder.itemView.findViewById<TezTextView>(R.id.productQuantity).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                (context as TezActivity).showAlertInputDialog(
                    productItem.materialDescription.toString(),
                    "Quantity",
                    message = null,
                    editable = true,
                    positiveButton = context.getString(R.string.common_ok),
                    negativeButton = context.getString(R.string.action_cancel),
                    callBack = object : ActionCallback {
                        override fun onActionPerformed(actionKey: String, item: Any?) {
                            if (actionKey == "ACTION_POSITIVE") {
                                // A null input counts as 1. The item is changed in place, so the
                                // list, and anything else holding that item, sees the new
                                // quantity.
                                productItem.item = Integer.parseInt((item as String?) ?: "1")
                                notifyItemChanged(holder.layoutPosition)
                            }
                        }
                    },
                    isNumber = true,
                    4
                )
            }
        })
    }

    fun setOnMenuItemSelectListener(onItemSelectListener: OnItemRemoveSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnItemRemoveSelectListener {
        fun onItemRemoved(itemSelected: ProductListItem)
    }
}

/**
 * Lets callers read the list as a property. It is the same live list that getItems returns.
 */
val ProductDataCollectAdapter.items get() = getItems()
