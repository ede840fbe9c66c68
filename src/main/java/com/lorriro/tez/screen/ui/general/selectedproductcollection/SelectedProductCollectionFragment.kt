/*
 * Shows the products passed in through the fragment's extras, narrowed to those whose group still
 * needs an installation, and lets the user raise installation requests for them. On view creation
 * it asks the view model for the installation status of each product. Every status response
 * rebuilds the visible list, with one row per group id. Picking a row puts a sub-adapter over that
 * group's products, whose actions open a confirmation, drop a stored request or start a
 * camera-gated barcode scan. LiveData results from the view model close the loading indicator,
 * record the accepted request in the shared installation map and report messages.
 */
package com.lorriro.tez.screen.ui.general.selectedproductcollection

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.adapter.SelectedProductAdapter
import com.lorriro.tez.adapter.SelectedProductSubCategoryAdapter
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.model.ProductListItem
import com.lorriro.tez.model.isd.ISDProductInstallation
import com.lorriro.tez.model.isd.ProductInstallationInfo
import com.lorriro.tez.screen.activity.general.BarCodeScanActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezButton
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions
import kotlin.jvm.JvmStatic

@RuntimePermissions
class SelectedProductCollectionFragment: TezFragment(), View.OnClickListener {
    private lateinit var viewModel: SelectedProductCollectionViewModel
    /**
     * Holds the products whose group currently needs installation; it is rebuilt on every status
     * response and read by getProductsByGroup, so it stays empty until the first response arrives.
     */
    private var mSelectedProduct: MutableList<ProductListItem> = mutableListOf()
    private lateinit var selectedProductAdapter: SelectedProductAdapter
    /**
     * Replaced by a new adapter every time a row of the outer list is picked, so the response
     * observers act on the most recently opened group.
     */
    var selectedProductSubCategoryAdapter: SelectedProductSubCategoryAdapter?= null
    /**
     * Holds the installation requests accepted so far, keyed by productId; the same map instance
     * is handed to every sub-adapter, so entries added or removed here are seen there.
     */
    var mInstallationDateMap = HashMap<Int, ProductInstallationInfo>()
    /**
     * Holds the request the user last confirmed; it is set before installProduct and read again
     * when the registration or installation response arrives.
     */
    var mActiveProductInstallationRequest: ProductInstallationInfo ?= null

    companion object {

        /**
         * Exposed as a static method for Java callers; the given bundle becomes the fragment
         * arguments, and a null bundle leaves none.
         */
        @JvmStatic
        fun newInstance(extras: Bundle?): SelectedProductCollectionFragment {
            return SelectedProductCollectionFragment().apply {
                arguments = extras
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Only the back action is handled; any other clicked view is ignored.
            R.id.actionBack -> activity?.onBackPressed()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.prospect_selected_pdt_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created in onCreate so the model exists before onViewCreated registers observers;
        // ViewModelProviders scopes it to this fragment, so it survives configuration changes.
        viewModel = ViewModelProviders.of(this).get(SelectedProductCollectionViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The outer adapter starts empty and is filled only by controlInstallationForm as status
        // responses come in.
        selectedProductAdapter = SelectedProductAdapter(requireContext(), mutableListOf())
        requireView().findViewById<RecyclerView>(R.id.selectedPdtList).adapter = selectedProductAdapter
        requireView().findViewById<RecyclerView>(R.id.selectedPdtList).layoutManager= LinearLayoutManager(context)
        // Listeners and observers are registered before any status request is sent, so no response
        // can arrive unobserved.
        registerListeners()
        registerObservables()
        // The safe cast yields null when the extra is absent or is not a List, and
        // updateProductSelection then does nothing; element types are not checked.
        val productList = getExtraData("intent_extra_data") as? List<ProductListItem>
        updateProductSelection(productList)
    }

    private fun registerListeners(){
        requireView().findViewById<TezButton>(R.id.actionSubmit).setOnClickListener(this)

        selectedProductAdapter.setOnItemSelectListener(object : SelectedProductAdapter.OnItemSelectListener{
            override fun onItemSelection(
                itemSelected: ProductListItem,
                productList: RecyclerView
            ) {
                // Builds the sub-adapter over every product that shares the picked row's groupId.
                // For example, products A and B in group g1 both appear here even though the outer
                // list shows a single g1 row. The shared installation map and the order details
                // read from the extras are passed in too.
                selectedProductSubCategoryAdapter = SelectedProductSubCategoryAdapter(
                    requireContext(), getProductsByGroup(itemSelected), mInstallationDateMap, getExtraData("business_id") as String, getExtraData("order_id") as String,
                    getExtraData("city") as String, getExtraData("sales_district") as String, getExtraData("state") as String, getExtraData("name") as String, getExtraData("dop") as String)
                // The sub-adapter goes on the RecyclerView handed over by the outer adapter for
                // that row, not on the fragment's main list.
                productList.adapter = selectedProductSubCategoryAdapter

                selectedProductSubCategoryAdapter?.setOnItemSelectListener(object : SelectedProductSubCategoryAdapter.OnItemSelectListener {
                    override fun onItemSelection(action: String, itemSelected: ProductInstallationInfo) {
                        when(action){
                            "ACTION_ADD_PRODUCT_INSTALL_INFO" ->{
                                // The request is sent only after the user confirms; a negative
                                // answer leaves mActiveProductInstallationRequest unchanged.
                                showAlertMessageConfirm("Would you like to continue with the request for Installation?",
                                    resources.getString(R.string.common_yes),
                                    resources.getString(R.string.common_no), object: ActionCallback {
                                    override fun onActionPerformed(action: String, item: Any?) {
                                        if("ACTION_POSITIVE" == action){
                                            mActiveProductInstallationRequest = itemSelected
                                            installProduct(mActiveProductInstallationRequest)
                                        }
                                    }
                                })
                            }
                            "ACTION_REMOVE_PRODUCT_INSTALL_INFO" -> {
                                // Drops the stored request for that product from the shared map,
                                // so the sub-adapter no longer sees it.
                                mInstallationDateMap.remove(itemSelected.productId)
                            }
                            "ACTION_SCAN_QR_CODE" -> {
                                // Goes through the generated permission check, which calls
                                // startBarCodeScanner once CAMERA is granted, or else the
                                // rationale, denied or never-ask-again callbacks.
                                startBarCodeScannerWithPermissionCheck()
                            }
                        }
                    }
                })
            }
        })
    }

    private var mUpdatedProductList = mutableListOf<ProductListItem>()
    private var installationProducts = mutableListOf<ISDProductInstallation>()

    private fun updateProductSelection(productList: List<ProductListItem>?) {
        if(productList == null)
            return
        getUpdateList(productList?.toMutableList())
    }

    private fun getUpdateList(productList: List<ProductListItem>?) {
        // Sends one status request per product, keyed by its materialDescription, and shows
        // loading before each; two products with the same description produce two requests.
        productList?.forEach {
            showLoading()
            viewModel.getProductInstallationStatus(it.materialDescription)
        }
    }

    /**
     * Runs once per installation-status response, so the list is rebuilt from every status
     * collected so far; installationProducts keeps the latest status per group and is never
     * cleared, which is why the visible list widens as responses arrive.
     */
    private fun controlInstallationForm(it: ISDProductInstallation) {
        // Cleared first because the list is rebuilt from all statuses stored so far.
        mUpdatedProductList.clear()
        val subList = ISDProductInstallation()
        subList.group_name = it.group_name
        subList.installation_status = it.installation_status
        subList.statusCode = it.statusCode
        subList.statusMessage = it.statusMessage
        // Replacing any earlier status of the same group keeps one entry per group_name, so a
        // repeated response updates the entry instead of duplicating it.
        installationProducts.removeAll { p -> p.group_name == subList.group_name }
        installationProducts.add(subList)

        // Keep only the products whose group still needs an installation
        val productList = getExtraData("intent_extra_data") as? List<ProductListItem>
        for (instalProduct in installationProducts) {
            // The extras list is non-null here because status requests are sent only from a
            // non-null list in updateProductSelection.
            for (optProduct in productList!!) {
                if(instalProduct.group_name == optProduct.materialDescription) {
                    // The status text is compared ignoring case; any other status leaves that
                    // group's products out.
                    if(instalProduct.installation_status.equals("Installation Required",true)) {
                        mUpdatedProductList.add(optProduct)
                    }
                }
            }
        }
        hideLoading()
        mSelectedProduct = mUpdatedProductList.toMutableList()
        // Worked example: products A and B in group g1 and product C in group g2, all with a
        // required status, give three entries in mSelectedProduct. distinctBy then reduces them to
        // two rows, one for g1 and one for g2.
        val distinctList = mSelectedProduct.distinctBy { it.groupId }.toMutableList()
        selectedProductAdapter.updateData(distinctList)
    }

    fun getProductsByGroup(item: ProductListItem): List<ProductListItem> {
        // Reads mSelectedProduct, so it returns only products of the group that currently need
        // installation, and an empty list before any status response.
        return mSelectedProduct.filter { item.groupId == it.groupId }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    @NeedsPermission(Manifest.permission.CAMERA)
    fun startBarCodeScanner(){
        // Reached only through the generated permission wrapper, after CAMERA is granted.
        BarCodeScanActivity.startActivityForResult(this, requireActivity())
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    fun onLocationDenied() {
        activity?.let {
            it.toast(getString(R.string.permission_camera_denied))
        }
    }

    @OnShowRationale(Manifest.permission.CAMERA)
    fun showRationaleForLocation(request: PermissionRequest) {
        // Shown when a rationale is due for the camera request; the dialog's buttons decide
        // whether the pending request goes on.
        showRationaleDialog(R.string.permission_camera_rationale, request)
    }

    @OnNeverAskAgain(Manifest.permission.CAMERA)
    fun onLocationNeverAskAgain() {
        // Called when camera access is refused for good; only a toast is shown and the scanner
        // does not start.
        activity?.let {
            it.toast(getString(R.string.permission_camera_never_ask_again))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to the generated PermissionsDispatcher helper, so the matching CAMERA
        // callback above runs.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    private fun registerProduct(productInstallationInfo: ProductInstallationInfo){
        showLoading()
        // The registration response observer then sends the installation request for
        // mActiveProductInstallationRequest.
        viewModel.productRegistrationCRM(productInstallationInfo)
    }

    fun installProduct(productInstallationInfo: ProductInstallationInfo?){
        showLoading()
        // Loading is closed by the installation response or installation error observer.
        viewModel.productInstallationCRM(productInstallationInfo)
    }

    private fun registerObservables() {
        viewModel.productRegistrationResponse.observe(this, Observer {
            // A successful registration leads straight into the installation request for the last
            // confirmed item.
            installProduct(mActiveProductInstallationRequest)
        })
        viewModel.productInstallationResponse.observe(this, Observer {
            hideLoading()
            // The key comes from the sub-adapter's selected item and the value from the last
            // confirmed request; both are asserted non-null with !!.
            mInstallationDateMap[selectedProductSubCategoryAdapter?.selectedItem?.productId!!] = mActiveProductInstallationRequest!!
            selectedProductSubCategoryAdapter?.onInstallationRequestResponseReceived()
            showAlertMessageConfirm(it.message,
                resources.getString(R.string.common_ok),
                "", object: ActionCallback {
                    override fun onActionPerformed(action: String, item: Any?) {
                        if("ACTION_POSITIVE" == action){
                            // Pressing OK on the success message closes the whole activity, not
                            // just this fragment.
                            requireActivity().supportFinishAfterTransition()
                        }
                    }
                })
        })
        viewModel.productRegistrationError.observe(this, Observer {
            // Unlike the installation error path, a registration error also tells the sub-adapter
            // that its request has ended.
            selectedProductSubCategoryAdapter?.onInstallationRequestResponseReceived()
            hideLoading()
            showAlertMessage(it.message)
        })
        viewModel.productInstallationError.observe(this, Observer {
            hideLoading()
            showAlertMessage(it.message)
        })
        viewModel.productResponse.observe(this, Observer {
            hideLoading()
        })
        viewModel.productError.observe(this, Observer {
            hideLoading()
            showAlertMessage(it.message)
        })
        viewModel.installationStatusReponse.observe(this, Observer {
            // Loading for status requests is closed inside controlInstallationForm, once per
            // response.
            controlInstallationForm(it)
        })
        viewModel.installationStatusError.observe(this, Observer {
            hideLoading()
            // A failed status lookup stores no status for that group, so its products stay out of
            // the list.
            requireActivity().toast(it.message)
        })
    }

    private fun showRationaleDialog(@StringRes messageResId: Int, request: PermissionRequest) {
        // Not cancelable, so the dialog closes only through a button: Allow continues the system
        // request, and Deny cancels it, which PermissionsDispatcher routes to the denied callback.
        AlertDialog.Builder(requireContext()).setPositiveButton(R.string.action_allow) { dialog, which -> request.proceed() }
            .setNegativeButton(R.string.action_deny) { dialog, which -> request.cancel() }
            .setCancelable(false).setMessage(messageResId).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy(this)
    }

}
