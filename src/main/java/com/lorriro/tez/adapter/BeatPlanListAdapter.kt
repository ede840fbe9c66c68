/*
 * Lists beat plans as tappable rows, each showing its start-to-end date range and how many areas
 * it covers, and passes the tapped plan to a registered listener. The whole list is swapped
 * through updateDataSet, which redraws every row.
 */
package com.lorriro.tez.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.swipe.SwipeLayout
import com.lorriro.tez.R
import com.lorriro.tez.model.BeatPlan
import com.lorriro.tez.model.BeatPlanAreaItem
import com.lorriro.tez.util.DateUtil
import com.lorriro.tez.widget.TezTextView

class BeatPlanListAdapter(val context: Context, private var items: List<BeatPlan>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var onItemSelectListener: OnMenuItemSelectListener? = null

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class LoadingHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.orders_item, parent, false)
        return MenuHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Swiping is turned off on every bound row. Both dates must be non-null or binding throws.
     */
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<TezTextView>(R.id.orderDate).text = getBeatPlanDuration(item)
        holder.itemView.findViewById<TezTextView>(R.id.location).text = locationSize(item.beatPlanArea)
        holder.itemView.findViewById<SwipeLayout>(R.id.swipe).isSwipeEnabled = false
        holder.itemView.setOnClickListener {
            onItemSelectListener?.onItemSelection(item)
        }
    }

    private fun getBeatPlanDuration(item: BeatPlan): String {
        // Each date is parsed as yyyy-MM-dd, reformatted as the full month name plus day, and the
        // two results are joined with a spaced dash.
        return "${DateUtil.convertedDate("yyyy-MM-dd","MMMM dd", item.startDate!!)} - ${DateUtil.convertedDate("yyyy-MM-dd","MMMM dd", item.endDate!!)}"
    }

    private fun locationSize(item: List<BeatPlanAreaItem?>?): String {
        // A null or empty area list shows the no-locations label. Otherwise the count, null
        // entries included, is passed as both quantity and format argument, so three areas picks
        // the plural form for 3 and prints 3.
        return if (item.isNullOrEmpty()) {
            context.getString(R.string.label_no_locations)
        } else {
            context.resources.getQuantityString(R.plurals.label_available_locations,item.size,item.size)
        }
    }

    fun setOnMenuItemSelectListener(onItemSelectListener: OnMenuItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    interface OnMenuItemSelectListener {
        fun onItemSelection(itemSelected: BeatPlan)
    }

    fun updateDataSet(item: List<BeatPlan>) {
        // notifyDataSetChanged redraws every row because no per-item difference is worked out.
        this.items = item
        notifyDataSetChanged()
    }
}
