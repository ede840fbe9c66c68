/*
 * Shows the selected products as rows in a list, each with an installation-address form that can
 * be expanded and a checkbox to request installation. Tapping a row's sub-category heading expands
 * that row and collapses any other. Ticking the checkbox checks that the form is filled in, builds
 * a ProductInstallationInfo from the form fields and the constructor values, and passes it to the
 * registered OnItemSelectListener. installationDateMap, keyed by productId, decides whether a row
 * shows as already requested. The host calls onInstallationRequestResponseReceived so the row last
 * acted on reads that map again.
 */
package com.lorriro.tez.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.model.ProductListItem
import com.lorriro.tez.model.isd.ProductInstallationInfo
import com.lorriro.tez.util.DateUtil
import com.lorriro.tez.util.toast
import kotlinx.android.synthetic.main.prospect_product_sub_category_item.view.*

class SelectedProductSubCategoryAdapter(
    val context: Context,
    private val items: List<ProductListItem>,
    private val installationDateMap: HashMap<Int, ProductInstallationInfo>,
    var businessId: String,
    var orderId: String,
    var city: String,
    var district: String,
    var state: String,
    var fullName: String,
    var dop: String
) : RecyclerView.Adapter<SelectedProductSubCategoryAdapter.MenuHolder>() {
    // Positions of expanded rows; the click handler keeps at most one entry here.
    private var mInstallationVisiblePositions: MutableList<Int> = ArrayList()
    private var mActiveHolder: MenuHolder? = null
    // Set by checkbox changes; stays -1 until the first change.
    private var mSelectedPosition = -1
    private var onItemSelectListener: OnItemSelectListener? = null
    // Payload that tells the three-argument onBindViewHolder to update only the expanded or
    // collapsed state.
    private val payloadInstallationVisibility = "installation_visibility"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder {
        return MenuHolder(
            LayoutInflater.from(context).inflate(R.layout.prospect_product_sub_category_item, parent, false)
        )
    }

    // Every position gets its own view type, so a holder is never reused for a different position.
    override fun getItemViewType(position: Int) = position

    override fun getItemCount(): Int {
        return items.size
    }

    // Only valid after a checkbox change has set mSelectedPosition; at -1 the list lookup throws.
    val selectedItem: ProductListItem
        get() = items[mSelectedPosition]

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {
        val item = items[position]
        holder.itemView.productSubCategory.text = item.materialDescription
        holder.itemView.selectedPdtDetail.visibility = if (isInstallationLayoutVisible(holder.layoutPosition))
            View.VISIBLE else View.GONE
        holder.itemView.productName.text = item.materialDescription
        holder.itemView.productQuantity.text = item.item.toString()
        // Removes the old listener first, so setting isChecked below does not start an add or
        // remove request.
        holder.itemView.checkBoxInstallationRequired.setOnCheckedChangeListener(null)
        // A product already in the map shows as checked and disabled, labelled as sent, so it
        // cannot be unticked.
        holder.itemView.checkBoxInstallationRequired.isChecked = installationDateMap.containsKey(item.productId)
        holder.itemView.checkBoxInstallationRequired.isEnabled = !installationDateMap.containsKey(item.productId)
        holder.itemView.checkBoxInstallationRequired.text =
            getInstallRequestLabel(installationDateMap.containsKey(item.productId))
        // A full rebind writes these constructor values over whatever the user typed into these
        // fields.
        holder.itemView.city.setText(city)
        holder.itemView.salesDistrict.setText(district)
        holder.itemView.stateProvince.setText(state)
        holder.itemView.name.setText(fullName)
        // Works as a toggle. With row 2 expanded, tapping row 5 notifies rows 2 and 5 and leaves
        // only 5 expanded. Tapping 5 again empties the list and notifies only 5.
        holder.itemView.productSubCategory.setOnClickListener {
            val previousPositions = mInstallationVisiblePositions.toList()
            if (isInstallationLayoutVisible(holder.layoutPosition)) {
                mInstallationVisiblePositions.clear()
            } else {
                mInstallationVisiblePositions.clear()
                mInstallationVisiblePositions.add(holder.layoutPosition)
            }
            previousPositions.forEach { notifyItemChanged(it, payloadInstallationVisibility) }
            mInstallationVisiblePositions.forEach { notifyItemChanged(it, payloadInstallationVisibility) }
        }
        holder.itemView.checkBoxInstallationRequired.setOnCheckedChangeListener { _, isChecked ->
            mSelectedPosition = holder.layoutPosition
            mActiveHolder = holder
            onInstallationRequiredAction(isChecked, holder, item)
        }
        holder.itemView.title.setOnClickListener {
            showTitle(holder)
        }
    }

    // A payload rebind changes only visibility, so the text the user has typed is kept; an empty
    // payload falls back to the full bind.
    override fun onBindViewHolder(holder: MenuHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
            return
        }
        holder.itemView.selectedPdtDetail.visibility = if (isInstallationLayoutVisible(position))
            View.VISIBLE else View.GONE
    }

    private fun showTitle(holder: MenuHolder) {
        val titleValues = arrayOf<CharSequence>(
            "Mr",
            "Mrs",
            "Miss"
        )
        val builder = AlertDialog.Builder(context)
        builder.setItems(titleValues) { _, item -> holder.itemView.title.setText(titleValues[item]) }
        builder.show()
    }

    private fun onInstallationRequiredAction(
        isChecked: Boolean, holder: MenuHolder,
        item: ProductListItem
    ) {
        if (isChecked) {
            // Country, postal code, address and title must also be filled in by the user, because
            // the bind never sets them.
            if (TextUtils.isEmpty(holder.itemView.address.text) || TextUtils.isEmpty(holder.itemView.postalCode.text)
                || TextUtils.isEmpty(holder.itemView.title.text) || TextUtils.isEmpty(holder.itemView.name.text)
                || TextUtils.isEmpty(holder.itemView.country.text)
                || TextUtils.isEmpty(holder.itemView.stateProvince.text)
                || TextUtils.isEmpty(holder.itemView.salesDistrict.text)
            ) {
                toast(
                    context, "Please fill all the fields then check the box " +
                            "for requesting installation of " + item.materialDescription
                )
                // Rebind the row so the checkbox reflects the unchanged state
                notifyItemChanged(holder.layoutPosition)
                return
            }
            // The map is not updated here, so until a rebind reads the map again, the checkbox
            // stays ticked and enabled.
            if (onItemSelectListener != null) {
                onItemSelectListener!!.onItemSelection(
                    "ACTION_ADD_PRODUCT_INSTALL_INFO",
                    getProductInstallInfo(item, holder)
                )
            }
        } else if (onItemSelectListener != null)
            onItemSelectListener!!.onItemSelection(
                "ACTION_REMOVE_PRODUCT_INSTALL_INFO",
                getProductInstallInfo(item, holder)
            )
    }

    // Rebinds the row whose checkbox changed last, so its checked state, enabled state and label
    // are read again from installationDateMap.
    fun onInstallationRequestResponseReceived() {
        notifyItemChanged(mSelectedPosition)
    }

    // Throws if businessId or orderId is not a whole number, or if productId is null. The dop
    // value is handed to DateUtil with both date patterns, and the resulting date is stored in the
    // info.
    private fun getProductInstallInfo(item: ProductListItem, holder: MenuHolder): ProductInstallationInfo {
        return ProductInstallationInfo(
            holder.itemView.address.text.toString(), businessId.toInt(), holder.itemView.city.text.toString(),
            holder.itemView.country.text.toString(), holder.itemView.salesDistrict.text.toString(), orderId.toInt(),
            holder.itemView.postalCode.text.toString(), item.productId!!,
            DateUtil.convertedDate("yyyy-MM-dd", "dd/MM/yyyy", dop), emptyList(),
            holder.itemView.stateProvince.text.toString(), holder.itemView.title.text.toString()
        )
    }

    private fun isInstallationLayoutVisible(position: Int): Boolean {
        return mInstallationVisiblePositions.contains(position)
    }

    class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener?) {
        this.onItemSelectListener = onItemSelectListener
    }

    interface OnItemSelectListener {
        fun onItemSelection(action: String, itemSelected: ProductInstallationInfo)
    }

    // The label follows the map lookup, not the checkbox state the user sees.
    private fun getInstallRequestLabel(isChecked: Boolean): String {
        return if (isChecked) "Installation Request Sent" else "Installation Required"
    }
}
