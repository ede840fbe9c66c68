/*
 * Lists incentive targets, one row per Targets entry, showing the category name and the phase-one
 * incentive amount as a whole number. The layout is inflated from the parent's context rather than
 * the stored one, and rows have no click handling.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.model.isd.Targets
import com.lorriro.tez.widget.TezTextView
import kotlin.math.roundToInt

class ISDIncentivesAdapter(val context: Context, private var items: List<Targets>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return MyViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.isd_incentive_parent_item, parent, false)
        )

    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<TezTextView>(R.id.categoryName).text = item.categoryName
        // roundToInt rounds to the nearest integer, so 1249.6 is shown as "1250"; a NaN amount
        // throws instead.
        holder.itemView.findViewById<TezTextView>(R.id.tvAchievedAmt).text =
            item.phaseOneIncentive.incentiveAmount.roundToInt().toString()


    }


}
