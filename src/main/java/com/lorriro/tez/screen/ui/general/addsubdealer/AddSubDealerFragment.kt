/*
 * Collects a sub dealer's details on two pages, customer info and then product divisions, and
 * sends them through AddSubDealerViewModel to create a new record or update an existing one.
 * onViewCreated wires the click and text listeners and the LiveData observers before loading the
 * data set. When the data set arrives, an update loads the existing sub dealer into the form and a
 * create simply ends the lookup. Picker dialogs read their lists from the loaded data set and keep
 * the chosen ids in the mSelected* fields, which createSubDealer sends along with the text fields.
 * Location runs from the permission check, through a settings check and a Places current-place
 * lookup, to a place fetch. Its result either completes a pending submit, when
 * mCreateSubDealerRequestStatus is set, or prefills city, pin code and address.
 */
package com.lorriro.tez.screen.ui.general.addsubdealer

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.material.textfield.TextInputLayout
import com.lorriro.tez.R
import com.lorriro.tez.adapter.CreateSubDealerAdapter
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.model.CreateSubDealerRequest
import com.lorriro.tez.model.CustomerLocation
import com.lorriro.tez.model.SubDealerProductDivisionItem
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.PrefHelper
import com.lorriro.tez.util.Util
import com.lorriro.tez.util.afterTextChanged
import com.lorriro.tez.util.toast
import kotlinx.android.synthetic.main.add_sub_dealer_fragment.*
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
class AddSubDealerFragment : TezFragment(), View.OnClickListener {
    /**
     * This is the retry budget used by CurrentPlaceFailureListener. It is reset to 15 after
     * each successful current-place lookup.
     */
    internal var retryCounter = 15
    /**
     * Built once in buildLocationSettingsRequest and passed to checkLocationSettings in
     * fetchCurrentPlace.
     */
    private var mLocationSettingsRequest: LocationSettingsRequest? = null
    /**
     * Stays null until buildLocationSettingsRequest runs, and while it is null fetchCurrentPlace
     * does nothing.
     */
    private var mSettingsClient: SettingsClient? = null
    /**
     * Read from the "action" extra in onCreate. Only the exact value "action_update" selects
     * update behaviour: loading the existing record and the update button label. Any other value
     * is treated as a create.
     */
    private lateinit var mActiveAction: String
    /**
     * Holds PAGE_CUSTOMER_INFO or PAGE_PRODUCT_INFO. It decides what the submit button does, which
     * validator instantInputValidation runs, and which action is reported to the host.
     */
    private var mActivePage = 0
    /**
     * The selected ids start at 0 and become null when populateData finds no matching entry in the
     * data set. They are sent unchanged in the request.
     */
    private var mSelectedSalesOffice: Int? = 0
    private var mSelectedIndustry: Int? = 0
    private var mSelectedState: Int? = 0
    private var mSelectedDistrict: Int? = 0
    /**
     * The division and SAP customer ids chosen in the dialogs. getSubDealerDivisionItem copies
     * them into each product row, and the duplicate check compares rows by them.
     */
    private var mSelectedProductDivision = 0
    private var mSelectedProductCustomer = 0
    /**
     * Set by a successful place fetch. Its presence lets submit go straight to createSubDealer,
     * and it supplies the lat and lon of the request.
     */
    private var placeFromIntent: Place? = null
    /**
     * Assigned in startCurrentPlaceRequest, which must run before getCurrentPlaceId or
     * getPlaceById touch it.
     */
    private lateinit var placesClient: PlacesClient
    private lateinit var createSubDealerAdapter: CreateSubDealerAdapter
    /**
     * Set to true when submit needs a location first, so that the next successful place fetch
     * calls createSubDealer instead of prefilling fields. Cleared in createSubDealer and on
     * location failures.
     */
    var mCreateSubDealerRequestStatus = false

    private lateinit var viewModel: AddSubDealerViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.add_sub_dealer_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the action before any view exists, so registerObservables and performTaskByAction
        // can rely on the lateinit value.
        mActiveAction = getExtraData("action").toString()
        viewModel = ViewModelProviders.of(this).get(AddSubDealerViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter starts empty and must exist before populateData or the add button append
        // product rows.
        createSubDealerAdapter =
            CreateSubDealerAdapter(requireContext(), mutableListOf())
        productDivisionList.adapter = createSubDealerAdapter
        registerListeners()
        // Observers are registered before fetchRemoteData, so the data set response is delivered
        // to performTaskByAction.
        registerObservables()
        fetchRemoteData()
        // Prepares the settings request that fetchCurrentPlace needs, and it must run before any
        // location fetch.
        buildLocationSettingsRequest()
    }

    /**
     * Runs after the data set has loaded, so populateData can match ids against it. In update mode
     * the id extra is parsed with toInt, which throws if it is not numeric.
     */
    private fun performTaskByAction() {
        if (mActiveAction == "action_update") {
            viewModel.getSubDealer(getExtraData("intent_extra_key_1").toString().toInt())
        } else {
            lookUpCompleted()
        }
    }

    /**
     * Shows the lookup state, then loads the data set. The lookup button calls this again to retry
     * after an error.
     */
    private fun fetchRemoteData() {
        startLookUp()
        viewModel.fetchSubDealerDataSet()
    }

    private fun registerObservables() {
        // The fragment itself is the lifecycle owner, so the observers stop delivering once it is
        // destroyed.
        viewModel.subDealerDataSetResponse.observe(this, Observer {
            performTaskByAction()
        })
        viewModel.subDealerResponse.observe(this, Observer {
            lookUpCompleted()
            populateData(it)
        })
        viewModel.subDealerDataSetError.observe(this, Observer {
            showLookUpMessage(it.message, true)
        })
        // A successful create or update returns RESULT_OK to the host activity, shows the server
        // message and closes the activity.
        viewModel.createSubDealerResponse.observe(this, Observer {
            hideLoading()
            activity?.setResult(Activity.RESULT_OK)
            activity?.toast(it.message)
            activity?.finish()
        })
        // Only hides the spinner that getDistrict(true, ...) shows. The district list itself is
        // read later from the LiveData value by showDistrictList.
        viewModel.salesDistrictResponse.observe(this, Observer {
            hideLoading()
        })

        viewModel.createSubDealerError.observe(this, Observer {
            hideLoading()
            showAlertMessage(it.message)
        })
    }

    /**
     * Maps stored ids back to display names by comparing each data set id as a string. For
     * example, salesOfficeId 12 matches sales_office "12". With no match, the field text is set to
     * null and the matching mSelected* field becomes null.
     */
    private fun populateData(customerLocation: CustomerLocation) {
        val office = viewModel.subDealerDataSetResponse.value?.salesOffice?.firstOrNull {
            it.salesOfficeId.toString() == customerLocation.sales_office
        }
        val industryItem = viewModel.subDealerDataSetResponse.value?.industry?.firstOrNull {
            it.industryId.toString() == customerLocation.industryId
        }
        val stateItem = viewModel.subDealerDataSetResponse.value?.state?.firstOrNull {
            it.stateId.toString() == customerLocation.stateId
        }
        customerName.setText(customerLocation.businessName)
        customerName.setSelection(customerName.length())
        salesDistrict.setText(customerLocation.salesDistrict)
        salesOffice.setText(office?.office)
        state.setText(stateItem?.stateName)
        city.setText(customerLocation.city)
        industry.setText(industryItem?.industryName)
        gstStatus.setText(customerLocation.gstStatus)
        gstNumber.setText(customerLocation.gstNumber)
        // Shows the GST number field only when the stored status equals the registered label, as
        // showGstStatus does.
        gstNumberWrapper.visibility =
            if (customerLocation.gstStatus == getString(R.string.label_gst_registered))
                View.VISIBLE
            else
                View.GONE
        mobileNumber.setText(customerLocation.mobileNumber)
        // leadType receives the pin code, here and in createSubDealer and
        // prefillFieldsFromGeoLocation.
        leadType.setText(customerLocation.pinCode)
        address.setText(customerLocation.businessAddress)
        createSubDealerAdapter.addItems(customerLocation.products)
        mSelectedSalesOffice = office?.salesOfficeId
        mSelectedIndustry = industryItem?.industryId
        mSelectedState = stateItem?.stateId
        mSelectedDistrict = customerLocation.salesDistrictId
        // Loads the districts for the matched sales office id without showing the spinner. This
        // lets the district picker work without the user re-picking the office.
        office?.let { getDistrict(false, it.salesOfficeId!!) }
    }

    private fun registerListeners() {
        salesOffice.setOnClickListener(this)
        productDivision.setOnClickListener(this)
        parentSapCustomer.setOnClickListener(this)
        actionSubmit.setOnClickListener(this)
        lookUpButton.setOnClickListener(this)
        goBack.setOnClickListener(this)
        actionAdd.setOnClickListener(this)
        gstStatus.setOnClickListener(this)
        industry.setOnClickListener(this)
        state.setOnClickListener(this)
        salesDistrict.setOnClickListener(this)
        // Each field clears its own error once it has text. Clearing a field reruns the validator
        // for the active page.
        customerName.afterTextChanged {
            instantInputValidation(it, customerNameWrapper)
        }
        salesDistrict.afterTextChanged {
            instantInputValidation(it, salesDistrictWrapper)
        }
        salesOffice.afterTextChanged {
            instantInputValidation(it, salesOfficeWrapper)
        }
        state.afterTextChanged {
            instantInputValidation(it, stateWrapper)
        }
        city.afterTextChanged {
            instantInputValidation(it, cityWrapper)
        }
        industry.afterTextChanged {
            instantInputValidation(it, industryWrapper)
        }
        gstStatus.afterTextChanged {
            instantInputValidation(it, gstStatusWrapper)
        }
        gstNumber.afterTextChanged {
            instantInputValidation(it, gstNumberWrapper)
        }
        mobileNumber.afterTextChanged {
            instantInputValidation(it, mobileNumberWrapper)
        }
        leadType.afterTextChanged {
            instantInputValidation(it, leadTypeWrapper)
        }
        address.afterTextChanged {
            instantInputValidation(it, addressWrapper)
        }
        productDivision.afterTextChanged {
            instantInputValidation(it, productDivisionWrapper)
        }
        parentSapCustomer.afterTextChanged {
            instantInputValidation(it, parentSapCustomerWrapper)
        }
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.salesDistrict -> showDistrictList()
            R.id.goBack -> controlLayoutVisibility(false)
            R.id.lookUpButton -> fetchRemoteData()
            // On the customer page, submit validates and then moves forward. On the product page
            // it needs at least one product row and a known place before sending.
            R.id.actionSubmit -> if (mActivePage == PAGE_CUSTOMER_INFO) {
                val canMoveNext = validateCustomerInfoInputs()
                if (canMoveNext) {
                    controlLayoutVisibility(true)
                }
            } else {
                if (createSubDealerAdapter.items.isNotEmpty()) {
                    placeFromIntent?.let {
                        createSubDealer()
                    } ?: kotlin.run {
                        // No location yet: fetch it first, then create the sub dealer
                        mCreateSubDealerRequestStatus = true
                        // With the flag set, a successful place fetch in getPlaceById calls
                        // createSubDealer itself.
                        fetchCurrentPlaceWithPermissionCheck()
                    }
                } else {
                    activity?.toast(getString(R.string.warning_add_product_division))
                }
            }
            R.id.actionAdd -> {
                // Rows count as duplicates only when both the division id and the SAP customer id
                // match. The same division with a different customer is added.
                if (validateProductInfoInputs()) {
                    val item = getSubDealerDivisionItem()
                    if (createSubDealerAdapter.items.any {
                            it.productDivision == item.productDivision && it.productSapCustomer == item.productSapCustomer
                        }) {
                        activity?.toast(
                            "${item.productDivisionName} already added with ${item.sapCustomerName}"
                        )
                    } else {
                        createSubDealerAdapter.addItem(item)
                        // Posting defers the scroll until the new row has been laid out, so
                        // FOCUS_DOWN reaches it.
                        scroller.post {
                            scroller.fullScroll(ScrollView.FOCUS_DOWN)
                        }
                    }
                }

            }
            R.id.salesOffice -> showSalesOfficeList()
            R.id.productDivision -> showProductDivisionList()
            R.id.parentSapCustomer -> showDistributorList()
            R.id.industry -> showIndustryList()
            R.id.state -> showStateList()
            R.id.gstStatus -> showGstStatus()
        }
    }


    /**
     * The status is stored as the label text itself. isGstRegistered and populateData compare
     * against the same string resource.
     */
    private fun showGstStatus() {
        val list = arrayOf(
            getString(R.string.label_gst_registered),
            getString(R.string.label_gst_not_registered)
        )
        val alertDialogBuilder = AlertDialog.Builder(requireContext())
        alertDialogBuilder.setItems(list) { _, which ->
            gstStatus.setText(list[which])
            if (list[which] == getString(R.string.label_gst_registered)) {
                gstNumberWrapper.visibility = View.VISIBLE
            } else {
                gstNumberWrapper.visibility = View.GONE
            }
        }
        alertDialogBuilder.show()
    }

    /**
     * Clears the pending flag first, so a later place fetch prefills fields instead of submitting
     * again. The request is assembled from the current field texts and the stored ids.
     */
    private fun createSubDealer() {
        showLoading()
        mCreateSubDealerRequestStatus = false
        val request = CreateSubDealerRequest().apply {
            userId = PrefHelper.getUser(requireContext())?.id
            // customerTypeId is fixed at 2 for every request built here.
            customerTypeId = 2
            name = customerName.text.toString()
            district = mSelectedDistrict
            state = mSelectedState
            office = mSelectedSalesOffice
            city = this@AddSubDealerFragment.city.text.toString()
            industry = mSelectedIndustry
            gstStatus = this@AddSubDealerFragment.gstStatus.text.toString()
            // The GST number is sent only when the status is registered, and null otherwise.
            gstNumber = if (isGstRegistered()) this@AddSubDealerFragment.gstNumber.text.toString() else null
            mobileNumber = this@AddSubDealerFragment.mobileNumber.text.toString()
            pinCode = leadType.text.toString()
            address = this@AddSubDealerFragment.address.text.toString()
            // The coordinates come from the fetched place and are null when it holds no LatLng.
            lat = placeFromIntent?.latLng?.latitude
            lon = placeFromIntent?.latLng?.longitude
            product = createSubDealerAdapter.items
        }
        // The same call serves create and update. mActiveAction and the id extra tell the view
        // model which one applies.
        viewModel.createOrUpdateSubDealer(
            action = mActiveAction,
            entityId = getExtraData("intent_extra_key_1").toString(),
            request = request
        )
    }

    /**
     * The loading flag is true when the user picks an office and false during populateData. The
     * salesDistrictResponse observer hides the spinner either way.
     */
    private fun getDistrict(needProgress: Boolean, stateId: Int) {
        if (needProgress) {
            showLoading()
        }
        viewModel.getDistrict(stateId)
    }

    private fun validateCustomerInfoInputs(): Boolean {
        // Checks run in order and stop at the first failure, so only one error is shown at a time.
        // For example, with both name and city empty only the name is flagged.
        return when {
            TextUtils.isEmpty(customerName.text) -> {
                showInputError(customerNameWrapper, R.string.error_required)
                false
            }
            TextUtils.isEmpty(salesOffice.text) -> {
                showInputError(salesOfficeWrapper, R.string.error_required)
                false
            }
            TextUtils.isEmpty(salesDistrict.text) -> {
                showInputError(salesDistrictWrapper, R.string.error_required)
                false
            }
            TextUtils.isEmpty(city.text) -> {
                showInputError(cityWrapper, R.string.error_required)
                false
            }
            TextUtils.isEmpty(industry.text) -> {
                showInputError(industryWrapper, R.string.error_required)
                false
            }
            TextUtils.isEmpty(gstStatus.text) -> {
                showInputError(gstStatusWrapper, R.string.error_required)
                false
            }
            // Both GST checks apply only when the status is registered.
            isGstRegistered() && TextUtils.isEmpty(gstNumber.text) -> {
                showInputError(gstNumberWrapper, R.string.error_required)
                false
            }
            isGstRegistered() && isInvalidGstNo() -> {
                showInputError(gstNumberWrapper, R.string.error_gst_no)
                false
            }
            TextUtils.isEmpty(mobileNumber.text) -> {
                showInputError(mobileNumberWrapper, R.string.error_required)
                false
            }
            isInvalidValidMobile() -> {
                showInputError(mobileNumberWrapper, R.string.error_invalid_mobile)
                false
            }
            TextUtils.isEmpty(leadType.text) -> {
                showInputError(leadTypeWrapper, R.string.error_required)
                false
            }
            TextUtils.isEmpty(address.text) -> {
                showInputError(addressWrapper, R.string.error_required)
                false
            }
            TextUtils.isEmpty(state.text) -> {
                showInputError(stateWrapper, R.string.error_required)
                false
            }
            else -> true
        }
    }

    /**
     * A number shorter than 15 characters fails, so 14 characters is invalid and 15 or more
     * passes. Other characters are not checked.
     */
    private fun isInvalidGstNo(): Boolean {
        return gstNumber.text?.length!! < 15
    }

    private fun validateProductInfoInputs(): Boolean {
        return when {
            TextUtils.isEmpty(productDivision.text) -> {
                showInputError(productDivisionWrapper, R.string.error_required)
                false
            }
            TextUtils.isEmpty(parentSapCustomer.text) -> {
                showInputError(parentSapCustomerWrapper, R.string.error_required)
                false
            }
            else -> true
        }
    }

    /**
     * A mobile number shorter than 10 characters fails, and longer ones pass.
     */
    private fun isInvalidValidMobile() = mobileNumber.text?.length!! < 10

    private fun isGstRegistered(): Boolean {
        return gstStatus.text.toString() == getString(R.string.label_gst_registered)
    }

    /**
     * For an empty field, the whole page validator runs, and it flags the first empty field on the
     * page, which may be a different one.
     */
    private fun instantInputValidation(inputField: String, textInputLayout: TextInputLayout) {
        if (!TextUtils.isEmpty(inputField)) {
            clearInputError(textInputLayout)
        } else {
            if (mActivePage == PAGE_CUSTOMER_INFO) {
                validateCustomerInfoInputs()
            } else if (mActivePage == PAGE_PRODUCT_INFO) {
                validateProductInfoInputs()
            }
        }
    }

    /**
     * Swaps between the two pages. On forward, the submit button shows the create or update label
     * and the customer step icon gets the amber round style.
     */
    private fun controlLayoutVisibility(isForward: Boolean) {
        layoutCustomerInfo.visibility = if (isForward) View.GONE else View.VISIBLE
        layoutProductInfo.visibility = if (isForward) View.VISIBLE else View.GONE
        goBack.visibility = if (isForward) View.VISIBLE else View.GONE
        actionSubmit.text = if (isForward) getString(buttonTextByAction) else getString(
            R.string.action_next
        )
        if (isForward) {
            iconCustomerInfo.setBackgroundResource(R.drawable.bg_round)
            Util.setBackgroundTint(
                requireContext(),
                iconCustomerInfo,
                R.color.colorAmber400
            )
        } else {
            iconCustomerInfo.setBackgroundResource(R.drawable.shape_round_dashed_line)
        }
        // mActivePage is updated before actionByPage is read, so the host is told about the page
        // now showing.
        mActivePage = if (isForward) PAGE_PRODUCT_INFO else PAGE_CUSTOMER_INFO
        (context as? ActionCallback)?.onActionPerformed(actionByPage)
    }

    /**
     * Selects the label shown on the product page: update in update mode, submit otherwise.
     */
    private val buttonTextByAction: Int
        get() {
            return if (mActiveAction == "action_update") R.string.action_update else R.string.action_submit
        }

    /**
     * The host receives the show action only on the customer page, where location prefill applies.
     */
    private val actionByPage: String
        get() = if (mActivePage == PAGE_CUSTOMER_INFO) "ACTION_SHOW_FETCH_GEO_LOCATION" else "ACTION_HIDE_FETCH_GEO_LOCATION"

    private fun getSubDealerDivisionItem(): SubDealerProductDivisionItem {
        return SubDealerProductDivisionItem(
            productDivisionName = productDivision.text.toString(),
            sapCustomerName = parentSapCustomer.text.toString(),
            productDivision = mSelectedProductDivision,
            productSapCustomer = mSelectedProductCustomer
        )
    }

    /**
     * Builds a label array parallel to the data set list, so the tapped index picks both the text
     * and the id. An empty list ends in a toast and no dialog.
     */
    private fun showSalesOfficeList() {
        val salesOffice = viewModel.subDealerDataSetResponse.value?.salesOffice ?: return
        val string = arrayOfNulls<CharSequence>(salesOffice.size)
        if (string.isEmpty()) {
            activity?.toast(getString(R.string.label_no_items))
            return
        }
        salesOffice.forEachIndexed { index, it ->
            string[index] = it.office
        }
        val alertDialogBuilder = AlertDialog.Builder(requireContext())
        alertDialogBuilder.setItems(string) { _, which ->
            this@AddSubDealerFragment.salesOffice.setText(string[which])
            mSelectedSalesOffice = salesOffice[which].salesOfficeId
            // Changing the office clears the chosen district and reloads the districts for the new
            // office id with the spinner shown.
            mSelectedDistrict = 0
            salesDistrict.setText(null)
            getDistrict(true, mSelectedSalesOffice!!)
        }
        alertDialogBuilder.show()
    }

    private fun showProductDivisionList() {
        val productDivision = viewModel.subDealerDataSetResponse.value?.productDivision ?: return
        val string = arrayOfNulls<CharSequence>(productDivision.size)
        if (string.isEmpty()) {
            activity?.toast(getString(R.string.label_no_items))
            return
        }
        productDivision.forEachIndexed { index, it ->
            string[index] = it.divisionName
        }
        val alertDialogBuilder = AlertDialog.Builder(requireContext())
        alertDialogBuilder.setItems(string) { _, which ->
            this@AddSubDealerFragment.productDivision.setText(string[which])
            mSelectedProductDivision = productDivision[which].divisionId!!
        }
        alertDialogBuilder.show()
    }

    private fun showDistributorList() {
        val customerSource = viewModel.subDealerDataSetResponse.value?.customerSource ?: return
        val string = arrayOfNulls<CharSequence>(customerSource.size)
        if (string.isEmpty()) {
            activity?.toast(getString(R.string.label_no_items))
            return
        }
        customerSource.forEachIndexed { index, it ->
            string[index] = it.customerName
        }
        val alertDialogBuilder = AlertDialog.Builder(requireContext())
        alertDialogBuilder.setItems(string) { _, which ->
            this@AddSubDealerFragment.parentSapCustomer.setText(string[which])
            mSelectedProductCustomer = customerSource[which].customerId
        }
        alertDialogBuilder.show()
    }

    private fun showIndustryList() {
        val industry = viewModel.subDealerDataSetResponse.value?.industry ?: return
        val string = arrayOfNulls<CharSequence>(industry.size)
        if (string.isEmpty()) {
            activity?.toast(getString(R.string.label_no_items))
            return
        }
        industry.forEachIndexed { index, it ->
            string[index] = it.industryName
        }
        val alertDialogBuilder = AlertDialog.Builder(requireContext())
        alertDialogBuilder.setItems(string) { _, which ->
            this@AddSubDealerFragment.industry.setText(string[which])
            mSelectedIndustry = industry[which].industryId
        }
        alertDialogBuilder.show()
    }

    private fun showStateList() {
        val state = viewModel.subDealerDataSetResponse.value?.state ?: return
        val string = arrayOfNulls<CharSequence>(state.size)
        if (string.isEmpty()) {
            activity?.toast(getString(R.string.label_no_items))
            return
        }
        state.forEachIndexed { index, it ->
            string[index] = it.stateName
        }
        val alertDialogBuilder = AlertDialog.Builder(requireContext())
        alertDialogBuilder.setItems(string) { _, which ->
            this@AddSubDealerFragment.state.setText(string[which])
            mSelectedState = state[which].stateId
        }
        alertDialogBuilder.show()
    }

    /**
     * The list comes from the last district response. Until one has loaded, the size is 0 and only
     * the no-items toast appears.
     */
    private fun showDistrictList() {
        val salesDistrict = viewModel.salesDistrictResponse.value
        val string = arrayOfNulls<CharSequence>(salesDistrict?.size ?: 0)
        if (string.isEmpty()) {
            activity?.toast(getString(R.string.label_no_items))
            return
        }
        salesDistrict?.forEachIndexed { index, it ->
            string[index] = it.district
        }
        val alertDialogBuilder = AlertDialog.Builder(requireContext())
        alertDialogBuilder.setItems(string) { _, which ->
            this@AddSubDealerFragment.salesDistrict.setText(string[which])
            mSelectedDistrict = salesDistrict?.get(which)?.districtId
        }
        alertDialogBuilder.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passes the fragment to the view model on destroy.
        viewModel.onDestroy(this)
    }

    /**
     * Asks for high accuracy with a 10000 ms interval and a 5000 ms fastest interval. The request
     * is only used to check whether device settings can satisfy it.
     */
    private fun buildLocationSettingsRequest() {
        //  creating location request to set locating rate and priority
        LocationRequest.create()?.apply {
            interval = 10000
            fastestInterval = 5000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }?.let {
            mSettingsClient = LocationServices.getSettingsClient(requireActivity())
            val builder = LocationSettingsRequest.Builder()
            builder.addLocationRequest(it)
            mLocationSettingsRequest = builder.build()
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result to PermissionsDispatcher's two-argument handler, which then calls
        // fetchCurrentPlace or one of the denied, rationale or never-ask-again methods below.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    fun fetchCurrentPlace() {
        mSettingsClient?.let {
            val task =
                mSettingsClient?.checkLocationSettings(mLocationSettingsRequest)
            task?.addOnSuccessListener {
                startCurrentPlaceRequest()
            }

            task?.addOnFailureListener { exception ->
                mCreateSubDealerRequestStatus = false
                resolveLocationProviderAccessRequestFailure(exception)
            }
        }
    }

    /**
     * The exception is cast to ApiException. Status codes other than the two handled here produce
     * no message.
     */
    private fun resolveLocationProviderAccessRequestFailure(exception: java.lang.Exception) {
        when ((exception as ApiException).statusCode) {
            LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                try {
                    // Show the resolution dialog; the result arrives in onActivityResult().
                    val rae =
                        exception as ResolvableApiException
                    // Request code 100 routes the user's answer from the settings dialog back to
                    // this fragment's onActivityResult.
                    startIntentSenderForResult(
                        rae.resolution.intentSender, 100, null, 0, 0, 0, null
                    )
                } catch (sie: java.lang.Exception) {
                    activity?.toast(getString(R.string.something_went_wrong))
                }

            }
            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                // Location settings are not satisfied. However, we have no way
                // to fix the settings so we won't show the dialog.
                activity?.toast("Location settings are inadequate, and cannot be " +
                        "fixed here. Fix in Settings.")
            }
        }

    }

    /**
     * Initializes Places only once per process. A new client is created on every call and replaces
     * placesClient.
     */
    private fun startCurrentPlaceRequest() {
        showLoading()
        if (!Places.isInitialized()) {
            Places.initialize(
                requireContext(),
                getString(R.string.google_service_api_key)
            )
        }
        // This client must be assigned before getCurrentPlaceId, because both lookup methods use
        // it.
        placesClient = Places.createClient(requireContext())
        getCurrentPlaceId()
    }

    @SuppressLint("MissingPermission")
    internal fun getCurrentPlaceId() {
        val placeFields = listOf(Place.Field.ID)
        val request = FindCurrentPlaceRequest.builder(placeFields).build()
        placesClient.findCurrentPlace(request)
                .addOnSuccessListener { response: FindCurrentPlaceResponse? ->
                    getPlaceById(response, 0)
                    retryCounter = 15 //set to initial value for new request
                }
                .addOnFailureListener(CurrentPlaceFailureListener(this))
    }

    @SuppressLint("SetTextI18n")
    private fun getPlaceById(findCurrentPlaceResponse: FindCurrentPlaceResponse?, currentPlacePosition: Int) {
        val placeId = findCurrentPlaceResponse?.placeLikelihoods?.getOrNull(currentPlacePosition)?.place?.id
        placeId?.let { id ->
            val placeFields = listOf(Place.Field.LAT_LNG, Place.Field.ADDRESS, Place.Field.ADDRESS_COMPONENTS)
            val request = FetchPlaceRequest.builder(id, placeFields).build()
            placesClient.fetchPlace(request).addOnSuccessListener { response: FetchPlaceResponse? ->
                placeFromIntent = response?.place
                if (mCreateSubDealerRequestStatus) {
                    createSubDealer()
                } else {
                    hideLoading()
                    prefillFieldsFromGeoLocation()
                }

            }.addOnFailureListener {
                mCreateSubDealerRequestStatus = false
                val statusCode = (it as ApiException).statusCode
                // On this status, try the next likely place if there is one
                if (statusCode == 9013) {
                    val totalLikelihoods = findCurrentPlaceResponse!!.placeLikelihoods.size - 1
                    if(totalLikelihoods >= currentPlacePosition + 1) getPlaceById(findCurrentPlaceResponse, currentPlacePosition+1)
                    else {
                        hideLoading()
                        showAlertMessage(it.message ?: getString(R.string.something_went_wrong))
                    }
                } else {
                    hideLoading()
                    showAlertMessage(it.message ?: getString(R.string.something_went_wrong))
                }
            }
        }
    }

    /**
     * Takes the first address component typed "locality" as the city and the first typed
     * "postal_code" as the pin code. A missing component sets its field to null.
     */
    private fun prefillFieldsFromGeoLocation() {
        val addressComponents = placeFromIntent!!.addressComponents
        val addressComponentsList = addressComponents?.asList()
        val city = addressComponentsList?.firstOrNull {
            it.types.contains("locality")
        }
        val postalCode = addressComponentsList?.firstOrNull {
            it.types.contains("postal_code")
        }
        this@AddSubDealerFragment.city.setText(city?.name)
        leadType.setText(postalCode?.name)
        address.setText(placeFromIntent?.address)
    }

    /**
     * Only a toast is shown, and any pending submit stays unsent.
     */
    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onLocationDenied() {
        activity?.toast(getString(R.string.permission_location_denied))
    }

    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    fun showRationaleForLocation(request: PermissionRequest) {
        showRationaleDialog(R.string.permission_location_rationale, request)
    }

    /**
     * Show a permission rationale [AlertDialog] for the [Manifest.permission.ACCESS_FINE_LOCATION].
     *
     * @param messageResId    The resource id of the message to show.
     * @param permissionRequest   The [PermissionRequest] used to either allow or cancel the current request.
     */
    private fun showRationaleDialog(
        @StringRes messageResId: Int,
        permissionRequest: PermissionRequest
    ) {
        // The dialog cannot be dismissed, so the user must allow or deny the pending permission
        // request.
        AlertDialog.Builder(requireContext())
                .setPositiveButton(R.string.action_allow, ProceedOnClickListener(permissionRequest))
                .setNegativeButton(R.string.action_deny, CancelOnClickListener(permissionRequest))
                .setCancelable(false)
                .setMessage(messageResId)
                .show()
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onLocationNeverAskAgain() {
        activity?.toast(getString(R.string.permission_location_never_ask_again))
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Check for the integer request code originally supplied when starting the resolution.
        when (requestCode) {
            // 100 matches the request code passed to startIntentSenderForResult. On RESULT_OK, the
            // place request starts again after a one second delay on the current thread's looper.
            100 -> when (resultCode) {
                Activity.RESULT_OK ->
                    Handler().postDelayed({
                        startCurrentPlaceRequest()
                    },1000)
                Activity.RESULT_CANCELED -> {
                    activity?.toast(getString(R.string.error_turn_on_location_service))
                }
            }
        }
    }

    /**
     * Public entry point that starts a permission-checked location fetch. The pending flag is not
     * set here, so success prefills the form.
     */
    fun onActionPerformed() {
        fetchCurrentPlaceWithPermissionCheck()
    }

    companion object {
        /**
         * Page indices stored in mActivePage: 0 is customer info and 1 is product info.
         */
        private const val PAGE_CUSTOMER_INFO = 0
        private const val PAGE_PRODUCT_INFO = 1

        @JvmStatic
        fun newInstance(bundle: Bundle): AddSubDealerFragment {
            val fragment = AddSubDealerFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
