/*
 * Shows picked images loaded through Glide with a centre crop, each with a close button that
 * deletes the image from the backing list. The owner registers onItemClick, either directly or
 * through setOnItemClick. It is told about the last image just before that image is removed, so it
 * can react to the list becoming empty. The list property gives the owner read access to the
 * current images.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.lorriro.tez.R
import com.lorriro.tez.model.ImageBucket
import com.lorriro.tez.module.GlideApp

class ImageBucketAdapter(
    val context: Context,
    private var items: MutableList<ImageBucket>
) :
    RecyclerView.Adapter<ImageBucketAdapter.MenuHolder>() {

    private var onItemSelectListener: OnItemSelectListener? = null
    var onItemClick: ((ImageBucket) -> Unit)? = null

    /**
     * Returns the backing list itself, so it reflects every removal made through the close button.
     */
    val list: List<ImageBucket>
        get() = items

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder =
        MenuHolder(
            LayoutInflater.from(context).inflate(R.layout.competitor_image_item, parent, false)
        )

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {
        val item = items[position]
        GlideApp.with(context).load(item.imageName)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).centerCrop()
            .into(holder.itemView.findViewById<ImageView>(R.id.competitorImage))

        holder.itemView.findViewById<ImageView>(R.id.imageClose).setOnClickListener {
            // Removing the last image notifies the owner first
            if (itemCount == 1)
                onItemClick?.invoke(items[position])
            items.removeAt(position)
            // A full refresh rebinds every row, so each close listener is set again with the
            // position its image now occupies.
            notifyDataSetChanged()
        }
    }

    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    interface OnItemSelectListener {
        fun onItemSelection(itemSelected: ImageBucket)
    }

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}

fun ImageBucketAdapter.setOnItemClick(onItemClick: (ImageBucket) -> Unit) {
    this.onItemClick = onItemClick
}
