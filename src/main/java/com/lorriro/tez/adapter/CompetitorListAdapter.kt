/*
 * Shows competitor entries as cards with name, optional division, description, entry date and
 * activity type, bound from a list that can be replaced. Callers swap the whole list through
 * updateDataSet, which redraws every row.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lorriro.tez.R
import com.lorriro.tez.model.CompetitorList
import com.lorriro.tez.util.DateUtil

import kotlinx.android.synthetic.main.competitor_item.view.*

class CompetitorListAdapter(
    val context: Context,
    private var items: List<CompetitorList>
) : RecyclerView.Adapter<CompetitorListAdapter.MenuHolder>() {
    private var mIsLoadingAdded = false
    private var onItemSelectListener: OnMenuItemSelectListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder =
        MenuHolder(
            LayoutInflater.from(context)
                .inflate(R.layout.competitor_item, parent, false)
        )

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(
        holder: MenuHolder,
        position: Int
    ) {
        items[position].also { item ->
            with(holder.itemView) {
                name.text = item.name
                divisionName.text = (item.divName)
                // Visibility is set on every bind, both ways, so a recycled row never keeps the
                // previous row's division state; it is hidden when the name is null or empty.
                divisionName.visibility =
                    if (!item.divName.isNullOrEmpty()) View.VISIBLE else View.GONE
                description.text = (item.description)
                // The stored date is parsed with the first pattern and shown with the second;
                // createdDate must be non-null, since the !! throws during binding otherwise.
                entryDate.text = DateUtil.convertedDate("yyyy-MM-dd", "MMM dd , yyyy", item.createdDate!!)
                activityType.text = item.activity_type
            }
        }
    }

    // Replaces the list reference and refreshes all rows, since no per-item change is worked out.
    fun updateDataSet(competitorList: List<CompetitorList>) {
        items = competitorList
        notifyDataSetChanged()
    }

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnMenuItemSelectListener {
        fun onItemSelection(itemSelected: CompetitorList)
    }
}
