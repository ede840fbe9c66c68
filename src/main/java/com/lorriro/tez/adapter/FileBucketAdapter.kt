/*
 * Lists the files a user has picked and lets each one be removed through its close icon. Each row
 * turns the FileBucket's fileName into a path through URIPathHelper and shows only the last
 * segment. A removal changes the shared items list in place and then refreshes every row. When the
 * list held a single entry, onItemClick gets that entry before it is removed. fileList returns the
 * current list to callers.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.model.FileBucket
import com.lorriro.tez.util.URIPathHelper
import com.lorriro.tez.widget.TezTextView

class FileBucketAdapter(
    val context: Context,
    private var items: MutableList<FileBucket>,
) :
    RecyclerView.Adapter<FileBucketAdapter.MenuHolder>() {

    var onItemClick: ((FileBucket) -> Unit)? = null

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnItemSelectListener {
        fun onItemSelection(itemSelected: FileBucket)
    }

    private var onItemSelectListener: OnItemSelectListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder {
        return MenuHolder(
            LayoutInflater.from(context).inflate(R.layout.store_file_item, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {
        val fileBucket = items[position]
        // A path ending in ".../docs/report.pdf" shows "report.pdf"; if getPath returns null, the
        // text is set to null.
        val path = URIPathHelper().getPath(context, fileBucket.fileName!!)?.split("/")?.last()
        holder.itemView.findViewById<TezTextView>(R.id.tvFileName).text = path
        holder.itemView.findViewById<ImageView>(R.id.imageClose)
            .setOnClickListener {
                // An item count of 1 means this click empties the list, so the callback reports
                // that the last file is leaving.
                if (this.itemCount == 1) {
                    onItemClick?.invoke(items[position])
                }

                items.removeAt(position)
                // A full refresh rebinds every row, so the position each close listener captured
                // matches the shifted list again.
                notifyDataSetChanged()
            }
    }

    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    /**
     * Returns the backing list, so removals made through the close icons show up in it.
     */
    val fileList: List<FileBucket>
        get() = items
}

fun FileBucketAdapter.setOnItemClick(onItemClick: (FileBucket) -> Unit) {
    this.onItemClick = onItemClick
}
