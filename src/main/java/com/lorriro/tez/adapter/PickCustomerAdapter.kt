/*
 * Lists customers to pick from in a RecyclerView with paging. While a page loads, one blank
 * CustomerItem sits at the end of the list; getItemViewType recognises it by customerId 0 and
 * gives it the load-more layout. setIsLoadingAdded adds or removes that last row, and addCustomers
 * appends a page. A tap on a customer row goes to the OnItemSelectListener.
 */
package com.lorriro.tez.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lorriro.tez.R
import com.lorriro.tez.model.CustomerItem
import com.lorriro.tez.widget.TezTextView

class PickCustomerAdapter(
    val context : Context,
    items : MutableList<CustomerItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This is the same list object as the constructor argument, so every edit here also reaches
     * the caller's list.
     */
    private var items = items
    private var mIsLoadingAdded:Boolean = false
    private var onItemSelectListener: OnItemSelectListener? = null
    companion object{
        private const val ITEM_TYPE_PRODUCT = 0
        private const val ITEM_TYPE_LOADING = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType){
            ITEM_TYPE_PRODUCT->{
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.customer_item, parent, false)
                return MenuHolder(view)
            }
            ITEM_TYPE_LOADING->{
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.layout_load_more, parent, false)
                return LoadingHolder(view)
            }
            else->{
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.customer_item, parent, false)
                return MenuHolder(view)
            }
        }
    }

    /**
     * The lint check is suppressed because the location line is built by concatenation. City A and
     * district B give "A, B", and a null field is printed as null.
     */
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(getItemViewType(position)){
            ITEM_TYPE_PRODUCT->{
                val item = items[position]
                (holder.itemView.findViewById(R.id.customerName) as TezTextView).text = item.customerName
                (holder.itemView.findViewById(R.id.location) as TezTextView).text = "${item.city}, ${item.district}"
                // The listener field is read when the row is tapped, so a listener set after
                // binding still gets the taps.
                holder.itemView.setOnClickListener {
                    onItemSelectListener?.onItemSelection(itemSelected = item)
                }
            }
        }
    }

    fun addCustomers(products : List<CustomerItem>){
        // The range starts at the old size, e.g. 20 rows plus 10 gives notifyItemRangeInserted(20,
        // 10). Remove the loading row first, or the new customers land below it.
        val position = items.size
        items.addAll(products)
        notifyItemRangeInserted(position,products.size)
    }

    fun clear(){
        items.clear()
        notifyDataSetChanged()
    }

    private fun addMockUpProduct(){
        // This default item shows as the loading row only if its customerId is 0.
        items.add(CustomerItem())
        notifyItemInserted(items.size -1)
    }

    fun getCustomerSize() = items.size

    private fun removeMockUpProduct(){
        // Removes the last row whatever it holds. On an empty list the index is -1 and removeAt
        // throws.
        val position = items.size -1
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    fun setIsLoadingAdded(isLoadingAdded : Boolean){
        this.mIsLoadingAdded = isLoadingAdded
        if (mIsLoadingAdded){
            addMockUpProduct()
        }else{
            removeMockUpProduct()
        }
    }

    override fun getItemCount() = items.size

    // A customer with id 0 is the loading placeholder
    override fun getItemViewType(position: Int): Int {
        // A real customer whose id is 0 would also be drawn as a loading row.
        return if (items[position].customerId == 0) ITEM_TYPE_LOADING else ITEM_TYPE_PRODUCT
    }

    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class LoadingHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


    interface OnItemSelectListener {
        fun onItemSelection(itemSelected: CustomerItem)
    }
}
