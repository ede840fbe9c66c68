/*
 * Lets the user build a list of products by scanning barcodes, then hands the combined list to the
 * hosting context. A tap on the photo holder goes through the camera permission dispatcher to the
 * scanner activity. Its result arrives in onActivityResult, which asks the view model for product
 * details. The productResponse observer then adds each product unless it is already in the adapter
 * or in the list set by updateProductSelection. Submit and back merge that earlier list with the
 * adapter's items, report through ActionCallback and restyle an icon in the activity.
 */
package com.lorriro.tez.screen.ui.general.productdatacollection

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.adapter.ProductDataCollectAdapter
import com.lorriro.tez.adapter.items
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.model.ProductListItem
import com.lorriro.tez.screen.activity.general.BarCodeScanActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.Util
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezButton
import kotlin.jvm.JvmStatic
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

/**
 * The annotation ties the camera callbacks below to the startBarCodeScannerWithPermissionCheck and
 * onRequestPermissionsResult extensions in the dispatcher file.
 */
@RuntimePermissions
class ProductDataCollectionFragment : TezFragment(), View.OnClickListener {

    private lateinit var viewModel: ProductDataCollectionViewModel
    private lateinit var productDataCollectAdapter: ProductDataCollectAdapter
    /**
     * Holds the action string that newInstance stores under the same bundle key.
     */
    private lateinit var mActionActive: String
    /**
     * Products chosen before this screen, supplied by updateProductSelection and null until then;
     * used both for duplicate checks and as the head of the submitted list.
     */
    private var mSelectedProduct: List<ProductListItem>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mActionActive = it.getString("intent_extra_key_1", null)
        }
        // ViewModelProviders.of(this) scopes the view model to this fragment, so its LiveData
        // outlives configuration changes.
        viewModel = ViewModelProviders.of(this).get(ProductDataCollectionViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.product_data_collection_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter starts empty and grows by one item per accepted scan.
        productDataCollectAdapter = ProductDataCollectAdapter(context!!, arrayListOf())
        requireView().findViewById<RecyclerView>(R.id.productDataList).apply {
            adapter = productDataCollectAdapter
        }
        registerListeners()
        registerObservables()
    }

    private fun registerListeners() {
        requireView().findViewById<TezButton>(R.id.actionSubmit).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.goBack).setOnClickListener(this)
        requireView().findViewById<View>(R.id.bgPhotoHolder).setOnClickListener(this)
        requireView().findViewById<View>(R.id.bgPhotoHolder1).setOnClickListener(this)
    }

    private fun registerObservables() {
        // Observing with the fragment as lifecycle owner means results are delivered only while it
        // is started.
        viewModel.productResponse.observe(this, Observer { productListItem ->
            hideLoading()
            val duplicateProduct = productDataCollectAdapter.items.any {
                it.productId == productListItem.productId
            }
            val duplicateFromSelectedProducts = mSelectedProduct?.any {
                it.productId == productListItem.productId
            }
            // A null earlier list makes the second check null, which == true treats as no
            // duplicate; e.g. with adapter ids A, B and earlier id C, a scan of C only shows the
            // toast while a scan of D is added.
            if (duplicateProduct || duplicateFromSelectedProducts == true) {
                activity?.let {
                    it.toast("${productListItem.materialDescription} already added")
                }
            } else {
                // Every newly added product starts with item set to 1.
                productListItem.item = 1
                productDataCollectAdapter.addItem(productListItem)
            }
        })
        // Hides the loader shown in onActivityResult, so both success and failure end the loading
        // state.
        viewModel.productError.observe(this, Observer { error ->
            hideLoading()
            showAlertMessage(error.message)
        })
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.actionSubmit -> {
                val selectedProducts = getSelectedProducts()
                // An empty merged list only shows a toast: the icon is not restyled and nothing is
                // reported.
                if (selectedProducts.isNotEmpty()) {
                    controlLayoutVisibility(true)
                    // The callback fires only when the context implements ActionCallback;
                    // otherwise the icon still changes but nothing is reported.
                    when (context) {
                        is ActionCallback -> (context as ActionCallback).onActionPerformed(
                            "ACTION_PROSPECT_BILLING",
                            selectedProducts
                        )
                    }
                } else {
                    activity?.let {
                        it.toast(
                            "Please select products"
                        )
                    }
                }
            }
            R.id.goBack -> {
                val selectedProducts = getSelectedProducts()
                // Back always restyles the icon and reports only whether the merged list is empty,
                // not the list itself.
                controlLayoutVisibility(false)
                when (context) {
                    is ActionCallback -> (context as ActionCallback).onActionPerformed(
                        "ACTION_GO_BACKWARD",
                        selectedProducts.isEmpty()
                    )
                }
            }
            R.id.bgPhotoHolder -> {
                startBarCodeScannerWithPermissionCheck()
            }
        }
    }

    /**
     * Builds a fresh list with earlier products first, then scanned ones in adapter order; it
     * needs updateProductSelection to have run first, since the earlier list is asserted non-null.
     */
    private fun getSelectedProducts(): ArrayList<ProductListItem> {
        val selectedProducts = ArrayList(mSelectedProduct!!)
        selectedProducts.addAll(productDataCollectAdapter.items)
        return selectedProducts
    }

    /**
     * Stores the list by reference; later duplicate checks and both click paths read it.
     */
    fun updateProductSelection(products: List<ProductListItem>) {
        this.mSelectedProduct = products
    }

    private fun controlLayoutVisibility(isForward: Boolean) {
        // Looks the icon up in the activity's layout rather than this fragment's view, so the
        // activity must be attached and contain that id.
        val imageView = activity!!.findViewById<ImageView>(R.id.iconOtherInfo)
        if (isForward) {
            imageView.setBackgroundResource(R.drawable.bg_round)
            Util.setBackgroundTint(context!!, imageView, R.color.colorAmber400)
        } else {
            imageView.setBackgroundResource(R.drawable.shape_round_dashed_line_filled)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 100 is the barcode scan request code
        if (requestCode == 100
            && resultCode == Activity.RESULT_OK
        ) {
            // The loader shown here is hidden by whichever of the two observers receives the view
            // model's answer.
            showLoading()
            viewModel.getProductInfo(data?.getStringExtra("intent_extra_data"))
        }
    }

    /**
     * Reached only after the camera permission is confirmed, either directly or through the
     * dispatcher's result handling.
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    fun startBarCodeScanner() {
        BarCodeScanActivity.startActivityForResult(this, activity!!)
    }

    /**
     * Called by the dispatcher after a plain refusal and by the rationale request's cancel.
     */
    @OnPermissionDenied(Manifest.permission.CAMERA)
    fun onLocationDenied() {
        activity?.let {
            it.toast(getString(R.string.permission_camera_denied))
        }
    }

    @OnShowRationale(Manifest.permission.CAMERA)
    fun showRationaleForLocation(request: PermissionRequest) {
        showRationaleDialog(R.string.permission_camera_rationale, request)
    }

    /**
     * Called by the dispatcher when a refusal comes with no rationale to show.
     */
    @OnNeverAskAgain(Manifest.permission.CAMERA)
    fun onLocationNeverAskAgain() {
        activity?.let {
            it.toast(getString(R.string.permission_camera_never_ask_again))
        }
    }

    /**
     * The dialog cannot be dismissed, so the user must choose allow or deny, which resolves the
     * pending request one way or the other.
     */
    private fun showRationaleDialog(
        @StringRes messageResId: Int,
        request: PermissionRequest
    ) {
        AlertDialog.Builder(context!!)
            .setPositiveButton(R.string.action_allow) { _, _ -> request.proceed() }
            .setNegativeButton(R.string.action_deny) { _, _ -> request.cancel() }
            .setCancelable(false)
            .setMessage(messageResId)
            .show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The two-argument call resolves to the dispatcher extension, which acts only on the
        // scanner request code.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy(this)
    }

    companion object {
        @JvmStatic
        fun newInstance(action: String?) = ProductDataCollectionFragment().apply {
            arguments = Bundle().apply {
                putString("intent_extra_key_1", action)
            }
        }
    }

}
