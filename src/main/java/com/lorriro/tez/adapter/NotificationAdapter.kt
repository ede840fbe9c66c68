/*
 * Shows notifications in a paged list whose final row can be a loading placeholder. A row counts
 * as a placeholder when its notification id is empty, so the view type, the inflated layout and
 * whether binding happens all follow from that id. Callers add the placeholder with
 * setIsLoadingAdded(true) while a page loads, remove it with setIsLoadingAdded(false), and then
 * append the page with addItems. Removing it first matters, because removeItem drops whatever row
 * is last.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.model.NotificationItem
import com.lorriro.tez.util.DateUtil
import com.lorriro.tez.widget.TezTextView

class NotificationAdapter(val context: Context, private var items: MutableList<NotificationItem>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val ITEM_TYPE_DATA = 0
        private const val ITEM_TYPE_LOADING = 1
    }

    private var onItemSelectListener: OnItemSelectListener? = null
    /**
     * Holds the last value passed to setIsLoadingAdded and is read only there.
     */
    private var mIsLoadingAdded: Boolean = false


    interface OnItemSelectListener {
        fun onItemSelection(itemSelected: NotificationItem)
        fun onItemClick(itemSelected: NotificationItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            ITEM_TYPE_DATA -> {
                val storeLayout =
                    LayoutInflater.from(context).inflate(R.layout.notification_item, parent, false)
                return MenuHolder(storeLayout)
            }
            ITEM_TYPE_LOADING -> {
                val storeLayout =
                    LayoutInflater.from(context).inflate(R.layout.layout_load_more, parent, false)
                return LoadingHolder(storeLayout)
            }
            else -> {
                // Any other view type falls back to the notification layout.
                val storeLayout =
                    LayoutInflater.from(context).inflate(R.layout.notification_item, parent, false)
                return MenuHolder(storeLayout)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class LoadingHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        /**
         * Placeholder rows bind nothing and are shown as inflated.
         */
        if (getItemViewType(position) == ITEM_TYPE_DATA) {

            val item = items[position]

            holder.itemView.findViewById<TezTextView>(R.id.title).text = item.title
            holder.itemView.findViewById<TezTextView>(R.id.description).text = item.message
            holder.itemView.findViewById<TezTextView>(R.id.date).text = DateUtil.getRelativeTimeSpanString(item.createdDate)
            // Taps go to onItemClick with the bound item; nothing happens while no listener is
            // set.
            holder.itemView.setOnClickListener { onItemSelectListener?.onItemClick(item) }

        }

    }

    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    fun getItemSize(): Int{
        return this.items.size
    }


    /**
     * Calling this with true twice appends two placeholders, and false removes the last row
     * whatever it is, so calls need to alternate.
     */
    fun setIsLoadingAdded(mIsLoadingAdded: Boolean) {
        this.mIsLoadingAdded = mIsLoadingAdded
        if (this.mIsLoadingAdded) {
            addItem()
        } else {
            removeItem()
        }
    }

    private fun removeItem() {
        // Expects a non-empty list with the placeholder last; on an empty list pos is -1 and
        // removeAt throws.
        val pos = this.items.size - 1
        this.items.removeAt(pos)
        notifyItemRemoved(pos)
    }

    // Appends an empty item that is shown as the loading row
    private fun addItem() {
        this.items.add(NotificationItem())
        notifyItemInserted(this.items.size - 1)
    }

    fun updateDataSet(item: MutableList<NotificationItem>) {
        // Adopts the caller's list itself, so later add, remove and clear calls change that list
        // as well.
        this.items = item
        notifyDataSetChanged()
    }

    fun addItems(products: List<NotificationItem>) {
        val initialSize: Int = items.size
        items.addAll(products)
        // Notifies only the new range; for example, 10 existing items plus 5 new ones inserts
        // positions 10 to 14.
        notifyItemRangeInserted(initialSize, products.size)
    }

    // Items without a notification id are loading placeholders
    override fun getItemViewType(position: Int): Int {
        return if (TextUtils.isEmpty(items[position].notificationId))
            ITEM_TYPE_LOADING
        else
            ITEM_TYPE_DATA
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

}

/**
 * Read-only extension property that exposes getItemSize as itemSize, counting any placeholder row
 * too.
 */
val NotificationAdapter.itemSize get() = getItemSize()
