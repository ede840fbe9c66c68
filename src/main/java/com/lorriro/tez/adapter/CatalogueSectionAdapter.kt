/*
 * Shows one section of catalogue entries whose look depends on the mItemType code: the code picks
 * the row icon, which texts fill the two labels and whether the download and share arrows show.
 * Taps on the row, the download arrow and the share arrow all reach one listener, told apart by an
 * action string that is empty for a plain row tap. items is what gets drawn, while mData is the
 * full set searched by the Filter. Filter results replace only items, and updateDataSet resets
 * both lists together.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.model.CatalogueItem
import com.lorriro.tez.widget.TezTextView

class CatalogueSectionAdapter(val context: Context, private var items: List<CatalogueItem>, var mItemType: String, private var mData: List<CatalogueItem>) : RecyclerView.Adapter<CatalogueSectionAdapter.MenuHolder>(), Filterable {
    private var onItemSelectListener: OnItemSelectListener? = null

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.catalogue_section_item, parent, false)
        return MenuHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<TezTextView>(R.id.catalogueName).text = item.docFile
        holder.itemView.findViewById<TezTextView>(R.id.catalogueType).text = item.docTitle
        holder.itemView.findViewById<ImageView>(R.id.document).setImageResource(getIconByItemType())
        // Download is hidden for types "5" and "4". Type "4" also swaps the labels to title and
        // messages and hides share, so its rows answer only plain taps.
        holder.itemView.findViewById<ImageView>(R.id.arrowDownload).visibility = if (mItemType == "5" || mItemType == "4") View.GONE else View.VISIBLE
        if (mItemType == "4") {
            holder.itemView.findViewById<TezTextView>(R.id.catalogueName).text = item.docTitle
            holder.itemView.findViewById<TezTextView>(R.id.catalogueType).text = item.messages
            holder.itemView.findViewById<ImageView>(R.id.arrowShare).visibility = View.GONE
        }
        // For type "6", getIconByItemType yields 0, and this replaces it with an icon chosen per
        // item by file_type.
        if (mItemType == "6")
            holder.itemView.findViewById<ImageView>(R.id.document).setImageResource(getIconByFileType(item))
        holder.itemView.setOnClickListener {
            onItemSelectListener?.onItemSelection(item)
        }
        // Listeners are reset on each bind, replacing those left on a recycled view by the item it
        // showed before.
        holder.itemView.findViewById<ImageView>(R.id.arrowDownload).setOnClickListener {
            onItemSelectListener?.onItemSelection(item, "ACTION_DOWNLOAD")
        }
        holder.itemView.findViewById<ImageView>(R.id.arrowShare).setOnClickListener {
            onItemSelectListener?.onItemSelection(item, "ACTION_SHARE")
        }
    }

    private fun getIconByFileType(item: CatalogueItem): Int {
        // Only the exact lowercase values video and file get an icon; any other value, null
        // included, yields 0.
        return when(item.file_type) {
            "video" -> R.drawable.ic_play
            "file" -> R.drawable.ic_document
            else -> 0
        }
    }

    @DrawableRes
    private fun getIconByItemType(): Int {
        // Only codes "1", "2" and "5" map to icons; any other code, including "4" and "6", yields
        // 0.
        return when(mItemType) {
            "1" -> R.drawable.ic_document
            "2" -> R.drawable.ic_play
            "5" -> R.drawable.ic_computer
            else -> 0
        }
    }

    fun setItemSelectListener(onItemSelectListener: OnItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    interface OnItemSelectListener {
        /**
         * The default empty action marks a plain row tap; the arrows pass ACTION_DOWNLOAD or
         * ACTION_SHARE.
         */
        fun onItemSelection(itemSelected: CatalogueItem, action: String = "")
    }

    fun updateDataSet(catalogueItems: List<CatalogueItem>) {
        this.items = catalogueItems
        this.mData = catalogueItems
        notifyDataSetChanged()
    }

    override fun getFilter(): Filter? {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                // Matching is a case-insensitive substring search: the constraint pri becomes PRI
                // and matches a docTitle such as Price list.
                val results = FilterResults()
                if (!constraint.isNullOrEmpty()) {
                    val filterList = ArrayList<CatalogueItem>()
                    // The filter runs over the full list that updateDataSet was given, so a search
                    // can widen the last one again. A null docTitle throws.
                    for (i in mData.indices) {
                        if (mData[i].docTitle!!.toUpperCase().contains(constraint.toString().toUpperCase())) {
                            filterList.add(mData[i])
                        }
                    }
                    results.count = filterList.size
                    results.values = filterList
                } else {
                    // An empty or null constraint returns the full list.
                    results.count = mData.size
                    results.values = mData
                }
                return results
            }
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // This runs on the main thread and swaps only items, leaving mData as the base for
                // the next search.
                items = results!!.values as List<CatalogueItem>
                notifyDataSetChanged()
            }
        }
    }
}
