/*
 * Lists product targets in a dialog as rows of description, target, achieved amount and
 * percentage, with the first position turned into a header. All rows use one layout; only the
 * binding step and the view type differ between the header and data rows.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lorriro.tez.R
import com.lorriro.tez.model.isd.ProductTargets

import kotlinx.android.synthetic.main.isd_incentive_child_item.view.*

class DialogProductTargetAdapter(
    val context: Context,
    private var items: List<ProductTargets>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.isd_incentive_child_item, parent, false)
        )
    }

    override fun getItemCount(): Int = items.size

    // Header and data rows get separate view types, so the header view is never reused for a data
    // row.
    override fun getItemViewType(position: Int): Int = if (position == 0) 0 else 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The first row serves as the header
        if (position == 0) {
            with(holder.itemView) {
                tvCategory.text = this@DialogProductTargetAdapter.context.getString(R.string.material_desc)
            }
        } else {
            with(holder.itemView) {
                // Data rows read the item at the same position, so the element at index 0 is never
                // shown; its slot holds the header.
                tvCategory.text = items[position].materialDescription
                tvTarget.text = items[position].targetAmount.toString()
                tvAchieved.text = items[position].achievedAmt.toString()
                tvPecentage.text = items[position].achievedPercent.toString() + "%"
            }
        }

    }

    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
