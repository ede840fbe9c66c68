/*
 * Holds a growable list of product division choices for a new sub-dealer, each showing its
 * division, an optional customer name and a remove button. Items arrive through addItem or
 * addItems. A tap on remove first tells the listener, then asks for confirmation in a dialog, and
 * only the OK button deletes the row from the list and the screen.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.lorriro.tez.R
import com.lorriro.tez.model.SubDealerProductDivisionItem

import kotlinx.android.synthetic.main.create_sub_dealer_item.view.*

class CreateSubDealerAdapter(
    val context: Context,
    val items: MutableList<SubDealerProductDivisionItem>
) : RecyclerView.Adapter<CreateSubDealerAdapter.MenuHolder>() {

    private var onItemSelectListener: OnItemSelectListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder =
        MenuHolder(
            LayoutInflater.from(context)
                .inflate(R.layout.create_sub_dealer_item, parent, false)
        )

    // Appends at the end, so the inserted position is the new last index; for example, a list of 3
    // becomes 4 and index 3 is announced.
    fun addItem(item: SubDealerProductDivisionItem) {
        items.add(item)
        notifyItemInserted(items.size - 1)
    }


    // Refreshes every row rather than only the appended range.
    fun addItems(productDivisionItems: List<SubDealerProductDivisionItem>) {
        items.addAll(productDivisionItems)
        notifyDataSetChanged()
    }

    private fun removeItem(itemPosition: Int) {
        items.removeAt(itemPosition)
        notifyItemRemoved(itemPosition)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {
        items[position].also { menuItem ->
            with(holder.itemView) {
                productDivision.text = menuItem.productDivisionName

                sapCustomer.text = menuItem.sapCustomerName
                sapCustomer.visibility =
                    if (!menuItem.sapCustomerName.isNullOrEmpty()) View.VISIBLE else View.GONE

                // layoutPosition is read at tap time, so it reflects removals made since this row
                // was bound.
                removeItem.setOnClickListener {
                    onItemSelectListener?.onItemSelection(menuItem)
                    confirmRemove(holder.layoutPosition, menuItem)
                }
            }
        }

    }

    // The row is removed at the position captured when remove was tapped; Cancel only closes the
    // dialog and leaves the list unchanged.
    private fun confirmRemove(position: Int, item: SubDealerProductDivisionItem) {
        AlertDialog.Builder(context).apply {
            setMessage("Do you want to remove \"${item.productDivisionName}\" product division?")
            setPositiveButton(context.getString(R.string.common_ok)) { dialogInterface, _ ->
                dialogInterface.dismiss()
                removeItem(position)

            }
            setNegativeButton(context.getString(R.string.common_cancel)) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            show()
        }
    }

    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    interface OnItemSelectListener {
        fun onItemSelection(itemSelected: SubDealerProductDivisionItem)
    }

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
