/*
 * Shows a read-only list of Feedback entries, each row giving the registration number with a
 * leading '#', the subject, the description and the creation date. updateDataSet swaps the whole
 * list and rebinds every row. No filtering or sorting happens here, so rows keep the order of the
 * list they are given.
 */
package com.lorriro.tez.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.model.Feedback
import com.lorriro.tez.util.DateUtil
import com.lorriro.tez.widget.TezTextView

class FeedbackListAdapter(val context: Context, private var items: List<Feedback>) :
    RecyclerView.Adapter<FeedbackListAdapter.MenuHolder>() {

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnMenuItemSelectListener {
        fun onItemSelection(itemSelected: Feedback)
    }

    private var onItemSelectListener: OnMenuItemSelectListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder {
        return MenuHolder(LayoutInflater.from(context).inflate(R.layout.feedback_item, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The lint check is silenced because the row text is built by joining strings.
     */
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: MenuHolder, position: Int) {
        val feedback = items[position]
        holder.itemView.findViewById<TezTextView>(R.id.name).text = "#"+feedback.regNo
        holder.itemView.findViewById<TezTextView>(R.id.divisionName).text=feedback.subject
        holder.itemView.findViewById<TezTextView>(R.id.description).text=feedback.description
        // Reformats createdDate from the "yyyy-MM-dd HH:mm:ss" pattern into the "MMM dd , yyyy"
        // display pattern; createdDate must be non-null or the !! throws while binding.
        holder.itemView.findViewById<TezTextView>(R.id.entryDate).text= DateUtil.convertedDate(
            "yyyy-MM-dd HH:mm:ss",
            "MMM dd , yyyy",
            feedback.createdDate!!
        )
    }

    fun updateDataSet(items: List<Feedback>) {
        this.items = items
        notifyDataSetChanged()
    }


}
