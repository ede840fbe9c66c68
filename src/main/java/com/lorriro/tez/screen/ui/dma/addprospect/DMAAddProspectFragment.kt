/*
 * Drives a two-page form for adding a new prospect, or for loading and updating an existing one,
 * then posts it as a JSON body through DMAAddProspectViewModel. On view creation it registers
 * observers and listeners, loads the option data set, and builds a location-settings request. The
 * arrival of that data set either fills the default status or fetches the prospect to edit. Picker
 * dialogs store a display text in each field and the matching id in an mSelected* property. On the
 * last page, submit first needs a Places API location: the permission check, the settings check,
 * the current-place lookup and the place-details fetch run in a chain that ends in createProspect.
 */
package com.lorriro.tez.screen.ui.dma.addprospect

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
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
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import com.lorriro.tez.R
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.model.dma.CustomerSubCategory
import com.lorriro.tez.model.dma.DMAProspect
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.PrefHelper
import com.lorriro.tez.util.afterTextChanged
import com.lorriro.tez.util.isValidEmail
import com.lorriro.tez.util.nullOrValue
import com.lorriro.tez.util.toast
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import kotlinx.android.synthetic.main.dma_add_prospect_fragment.*
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

/**
 * The annotation lets PermissionsDispatcher generate fetchCurrentPlaceWithPermissionCheck and the
 * onRequestPermissionsResult helper used below. It routes the ACCESS_FINE_LOCATION result to
 * fetchCurrentPlace or to one of the denial callbacks.
 */
@RuntimePermissions
class DMAAddProspectFragment : TezFragment(), View.OnClickListener {

    private lateinit var viewModel: DMAAddProspectViewModel

    /**
     * Holds "action_view" when an existing prospect is edited; any other value means a new one is
     * created. A missing extra becomes the text "null" through toString, which also falls into the
     * create path.
     */
    private var mActiveAction: String? = null
    /**
     * Index of the visible form page, either PAGE_LEAD_INFO (0) or PAGE_ADDRESS_INFO (1). It
     * selects the validator, the button label and the geo-location action sent to the host.
     */
    private var mActivePage = PAGE_LEAD_INFO

    /**
     * The mSelected* ids are the values actually sent to the server. The matching EditTexts only
     * show names, so each picker must update both together.
     */
    private var mSelectedSalesOffice: Int? = null
    private var mSelectedDistrict: Int? = null
    private var mSelectedState: Int? = null
    private var mSelectedProductCustomer: Int? = null
    private var mSelectedCategory: Int? = null
    private var mSelectedSubCategory: Int? = null
    private var mSelectedCustomerSource: Int? = null
    private var mSelectedScore: String? = null
    private var mSelectedProductDivision: Int? = null
    private var mSelectedMaterialGroup: Int? = null
    /**
     * Defaults to "Open", which performTaskByAction writes into the status field for a new
     * prospect.
     */
    private var mSelectedStatus: String = "Open"
    private var mSelectedLostStatus: String? = null

    private lateinit var placesClient: PlacesClient
    /**
     * Last place resolved by the Places API. Its latitude and longitude go into the request, and
     * when it is non-null, submit skips the location lookup.
     */
    private var placeFromIntent: Place? = null

    /**
     * Built once in buildLocationSettingsRequest and used by fetchCurrentPlace to check that the
     * device location settings allow a high-accuracy request.
     */
    private var mLocationSettingsRequest: LocationSettingsRequest? = null
    private var mSettingsClient: SettingsClient? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dma_add_prospect_fragment, container, false)

    /**
     * The view model is obtained here, before onViewCreated, because the observers and the data
     * fetch there depend on it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActiveAction = getExtraData("action").toString()
        viewModel = ViewModelProviders.of(this).get(DMAAddProspectViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are registered before fetchRemoteData so the data-set response that drives
        // performTaskByAction is not missed.
        registerObservables()
        registerListeners()
        fetchRemoteData()
        buildLocationSettingsRequest()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to the PermissionsDispatcher-generated handler, which either calls
        // fetchCurrentPlace or one of the denial callbacks.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * startLookUp comes first so the lookup state is shown while the data set loads. Success ends
     * in lookUpCompleted and an error ends in showLookUpMessage, both through the observers.
     */
    private fun fetchRemoteData() {
        startLookUp()
        viewModel.fetchProspectDataSet()
    }

    /**
     * Runs only after the option data set has arrived, so the ids of a loaded prospect can be
     * matched against the picker lists. In edit mode, lookUpCompleted waits for the prospect
     * details instead of running here.
     */
    private fun performTaskByAction() {
        if (mActiveAction == "action_view") {
            // The prospect id travels as an extra and is parsed from its string form.
            val prospectId = getExtraData("intent_extra_key_1").toString().toInt()
            viewModel.getProspect(prospectId)
        } else {
            status.setText(mSelectedStatus)
            lookUpCompleted()
        }
    }

    /**
     * Submit validates only the current page. On page 0 a valid form moves forward. On the last
     * page it creates the prospect at once if a place is known. Otherwise it sets
     * mCreateProspectRequestStatus, so the location chain submits once a place is fetched.
     */
    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.actionSubmit -> {
                if (activeFormValidationStatus()) {
                    if (isLastPage()) {
                        placeFromIntent?.let {
                            createProspect()
                        } ?: run {
                            mCreateProspectRequestStatus = true
                            fetchCurrentPlaceWithPermissionCheck()
                        }
                    } else {
                        controlLayoutVisibility(isForward = true)
                    }
                }
            }
            R.id.lookUpButton -> fetchRemoteData()
            R.id.goBack -> controlLayoutVisibility(isForward = false)
            R.id.salesOffice -> showSalesOfficeList()
            R.id.salesDistrict -> showDistrictList()
            R.id.source -> showSourceList()
            R.id.stateProvince -> showStateList()
            R.id.parentSapCustomer -> showDistributorList()
            R.id.category -> showCategoryList()
            R.id.subCategory -> showSubCategoryList()
            R.id.score -> showScoreList()
            R.id.division -> showProductDivisionList()
            R.id.materialGroup -> showMaterialGroupList()
            R.id.reminder -> showLeaveDatePicker()
            R.id.status -> showStatusList()
            R.id.reason -> showStatusLostList()
        }
    }

    /**
     * Returns false for any page index other than the two defined ones, which blocks submit.
     */
    private fun activeFormValidationStatus(): Boolean = when (mActivePage) {
        PAGE_LEAD_INFO -> validateLeadInfoInputs()
        PAGE_ADDRESS_INFO -> validateMoreInputs()
        else -> false
    }

    /**
     * Clears the pending-submit flag first, so place fetches that finish later only prefill
     * fields. Reminder and status are read from their text fields, while picker choices come from
     * the stored ids.
     */
    private fun createProspect() {
        showLoading()
        mCreateProspectRequestStatus = false
        val body = JsonObject()
        body.addProperty("user_id", PrefHelper.getUser(context!!)?.id)
        body.addProperty("name", fullName.text.toString().trim())
        body.addProperty("organization", organization.nullOrValue())
        body.addProperty("phone", mobile.nullOrValue())
        body.addProperty("email", email.nullOrValue())
        body.addProperty("category_id", mSelectedCategory)
        body.addProperty("sub_category_id", mSelectedSubCategory)
        body.addProperty("city", city.nullOrValue())
        body.addProperty("sales_office", mSelectedSalesOffice)
        body.addProperty("district", mSelectedDistrict)
        body.addProperty("state_id", mSelectedState)
        body.addProperty("distributor_id", mSelectedProductCustomer)
        body.addProperty("zip_code", zipCode.nullOrValue())
        body.addProperty("remark", remarks.nullOrValue())
        body.addProperty("address", address.nullOrValue())
        body.addProperty("source", mSelectedCustomerSource)
        body.addProperty("score", this.score.text.toString().trim())
        body.addProperty("reminder_option", reminder.nullOrValue())
        body.addProperty("prospect_status", status.text.toString().trim())
        body.addProperty("prospect_status_reason", mSelectedLostStatus)
        body.addProperty("division", mSelectedMaterialGroup)
        body.addProperty("meterial_group", mSelectedProductDivision)
        // Both coordinates are null when no place has been resolved.
        body.addProperty("latitude", placeFromIntent?.latLng?.latitude)
        body.addProperty("longitude", placeFromIntent?.latLng?.longitude)

        // The prospect id extra is passed along with the action, so the view model can tell an
        // update from a create.
        viewModel.createProspect(
            mActiveAction,
            getExtraData("intent_extra_key_1").toString(),
            body
        )
    }

    /**
     * The checks run top to bottom and stop at the first failure, so only that field's wrapper
     * shows an error. For example, an empty name together with a short mobile flags only the name.
     * Email is optional but must be valid when given.
     */
    private fun validateLeadInfoInputs(): Boolean =
        when {
            TextUtils.isEmpty(fullName.text) -> {
                showInputError(fullNameWrapper, R.string.error_required)
                false
            }
            TextUtils.isEmpty(mobile.text) -> {
                showInputError(mobileWrapper, R.string.error_required)
                false
            }
            isInvalidValidMobile() -> {
                showInputError(mobileWrapper, R.string.error_invalid_mobile)
                false
            }
            !TextUtils.isEmpty(email.text) && !email.isValidEmail() -> {
                showInputError(emailWrapper, R.string.label_invalid_email)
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
            TextUtils.isEmpty(stateProvince.text) -> {
                showInputError(stateProvinceWrapper, R.string.error_required)
                false
            }
            else -> true
        }

    /**
     * The sub-category and reason fields are required only while their wrappers are visible.
     * showCategoryList, showStatusList and populateData switch that visibility.
     */
    private fun validateMoreInputs(): Boolean =
        when {
            TextUtils.isEmpty(division.text) -> {
                showInputError(divisionWrapper, R.string.error_required)
                false
            }
            TextUtils.isEmpty(materialGroup.text) -> {
                showInputError(materialGroupWrapper, R.string.error_required)
                false
            }
            TextUtils.isEmpty(category.text) -> {
                showInputError(categoryWrapper, R.string.error_required)
                false
            }
            subCategoryWrapper.visibility == View.VISIBLE && TextUtils.isEmpty(subCategory.text) -> {
                showInputError(subCategoryWrapper, R.string.error_required)
                false
            }
            TextUtils.isEmpty(parentSapCustomer.text) -> {
                showInputError(parentSapCustomerWrapper, R.string.error_required)
                false
            }
            TextUtils.isEmpty(source.text) -> {
                showInputError(sourceWrapper, R.string.error_required)
                false
            }
            TextUtils.isEmpty(score.text) -> {
                showInputError(scoreWrapper, R.string.error_required)
                false
            }
            TextUtils.isEmpty(status.text) -> {
                showInputError(statusWrapper, R.string.error_required)
                false
            }
            reasonWrapper.visibility == View.VISIBLE && TextUtils.isEmpty(reason.text) -> {
                showInputError(reasonWrapper, R.string.error_required)
                false
            }
            else -> true
        }

    /**
     * Only the length is checked: 9 characters fail and 10 or more pass. The !! relies on the
     * mobile field being non-empty, which validateLeadInfoInputs checks just before.
     */
    private fun isInvalidValidMobile(): Boolean = mobile.text!!.length < 10

    /**
     * Moves one page and then refreshes the back button, button label, visible layout and host
     * action from the new index. Callers only go forward from page 0 (submit) or back through
     * goBack, which is hidden on page 0, so the index stays at 0 or 1.
     */
    private fun controlLayoutVisibility(isForward: Boolean) {
        mActivePage = if (isForward) mActivePage + 1 else mActivePage - 1
        goBack.visibility = if (isFirstPage()) View.GONE else View.VISIBLE
        actionSubmit.text =
            getString(if (isLastPage()) getButtonTextByAction() else R.string.action_next)
        when (mActivePage) {
            PAGE_LEAD_INFO -> showFormLayout(layoutLeadInfo)
            PAGE_ADDRESS_INFO -> showFormLayout(layoutMoreInfo)
        }
        // The scroll is posted with a 100 ms delay so it runs after the visibility change has been
        // laid out; the view then scrolls to the top and focus moves to focusableView.
        scroller.postDelayed(
            {
                scroller.fullScroll(ScrollView.FOCUS_UP)
                focusableView.requestFocus()
            },
            100
        )
        (context as? ActionCallback)?.onActionPerformed(getActionByPage())
    }

    private fun getActionByPage(): String = if (mActivePage == PAGE_LEAD_INFO)
        "ACTION_SHOW_FETCH_GEO_LOCATION"
    else
        "ACTION_HIDE_FETCH_GEO_LOCATION"

    private fun isLastPage(): Boolean = mActivePage == PAGE_ADDRESS_INFO

    private fun isFirstPage(): Boolean = mActivePage == PAGE_LEAD_INFO

    /**
     * Hides both page layouts before showing the chosen one, so exactly one page is visible.
     */
    private fun showFormLayout(view: View) {
        layoutLeadInfo.visibility = View.GONE
        layoutMoreInfo.visibility = View.GONE
        view.visibility = View.VISIBLE
    }

    private fun getButtonTextByAction(): Int = when (mActiveAction == "action_view") {
        true -> R.string.action_update
        else -> R.string.action_submit
    }

    /**
     * Observers are bound to the fragment's lifecycle. A successful create or update shows the
     * server message, returns RESULT_OK to the calling activity and closes it.
     */
    private fun registerObservables() {
        viewModel.prospectDataSetResponse.observe(this) {
            performTaskByAction()
        }
        viewModel.prospectDetailsResponse.observe(this) {
            populateData(it)
            lookUpCompleted()
        }
        viewModel.prospectDataSetError.observe(this) {
            showLookUpMessage(it.message, true)
        }
        viewModel.prospectResponse.observe(this) {
            hideLoading()
            activity?.toast(it.message)
            activity?.setResult(Activity.RESULT_OK)
            activity?.finish()
        }
        // Only the progress is hidden here; showDistrictList reads the district list straight from
        // this LiveData's current value.
        viewModel.salesDistrictResponse.observe(this) {
            hideLoading()
        }
        viewModel.createProspectError.observe(this) {
            hideLoading()
            showAlertMessage(it.message)
        }
    }

    /**
     * Fills both the display texts and the ids, so an unchanged edit resubmits the same ids. The
     * optional sub-category and reason fields are shown only when the loaded prospect has a
     * non-empty value for them.
     */
    private fun populateData(businessItem: DMAProspect) {
        fullName.setText(businessItem.name)
        organization.setText(businessItem.organization)
        mobile.setText(businessItem.phone)
        email.setText(businessItem.email)
        city.setText(businessItem.city)
        salesOffice.setText(businessItem.salesOffice)
        salesDistrict.setText(businessItem.district)
        stateProvince.setText(businessItem.stateName)
        zipCode.setText(businessItem.zipCode)
        address.setText(businessItem.address)
        parentSapCustomer.setText(businessItem.distributorName)
        category.setText(businessItem.categoryName)
        subCategory.setText(businessItem.subCategoryName)
        source.setText(businessItem.sourceName)
        score.setText(businessItem.leadScore)
        division.setText(businessItem.groupName)
        materialGroup.setText(businessItem.divisionName)
        reminder.setText(businessItem.reminderOption)
        status.setText(businessItem.prospectStatus)
        reason.setText(businessItem.prospectStatusReason)
        remarks.setText(businessItem.remark)
        mSelectedSalesOffice = businessItem.salesOfficeId
        mSelectedDistrict = businessItem.districtId
        mSelectedState = businessItem.stateId
        mSelectedProductCustomer = businessItem.distributorId
        mSelectedCategory = businessItem.categoryId
        mSelectedSubCategory = businessItem.subCategoryId
        mSelectedCustomerSource = businessItem.sourceId
        mSelectedProductDivision = businessItem.groupId
        mSelectedMaterialGroup = businessItem.divisionId
        reasonWrapper.visibility =
            if (businessItem.prospectStatusReason?.isNotEmpty() == true) View.VISIBLE else View.GONE
        subCategoryWrapper.visibility =
            if (businessItem.subCategoryName?.isNotEmpty() == true) View.VISIBLE else View.GONE
        // Loads the districts of the saved sales office, without a progress indicator, so the
        // district picker is usable in edit mode. salesOfficeId is assumed non-null whenever
        // salesOffice is.
        businessItem.salesOffice?.let {
            getDistrict(false, businessItem.salesOfficeId!!)
        }
    }

    private fun registerListeners() {
        actionSubmit.setOnClickListener(this)
        lookUpButton.setOnClickListener(this)
        goBack.setOnClickListener(this)
        salesOffice.setOnClickListener(this)
        salesDistrict.setOnClickListener(this)
        stateProvince.setOnClickListener(this)
        parentSapCustomer.setOnClickListener(this)
        category.setOnClickListener(this)
        source.setOnClickListener(this)
        score.setOnClickListener(this)
        division.setOnClickListener(this)
        materialGroup.setOnClickListener(this)
        status.setOnClickListener(this)
        reminder.setOnClickListener(this)
        reason.setOnClickListener(this)
        subCategory.setOnClickListener(this)
        // Each watcher passes the new text and the field's own wrapper to instantInputValidation.
        fullName.afterTextChanged { instantInputValidation(it, fullNameWrapper) }
        mobile.afterTextChanged { instantInputValidation(it, mobileWrapper) }
        email.afterTextChanged { instantInputValidation(it, emailWrapper) }
        city.afterTextChanged { instantInputValidation(it, cityWrapper) }
        salesOffice.afterTextChanged { instantInputValidation(it, salesOfficeWrapper) }
        salesDistrict.afterTextChanged { instantInputValidation(it, salesDistrictWrapper) }
        stateProvince.afterTextChanged { instantInputValidation(it, stateProvinceWrapper) }
        parentSapCustomer.afterTextChanged { instantInputValidation(it, parentSapCustomerWrapper) }
        category.afterTextChanged { instantInputValidation(it, categoryWrapper) }
        subCategory.afterTextChanged { instantInputValidation(it, subCategoryWrapper) }
        source.afterTextChanged { instantInputValidation(it, sourceWrapper) }
        score.afterTextChanged { instantInputValidation(it, scoreWrapper) }
        division.afterTextChanged { instantInputValidation(it, divisionWrapper) }
        materialGroup.afterTextChanged { instantInputValidation(it, materialGroupWrapper) }
        reminder.afterTextChanged { instantInputValidation(it, reminderWrapper) }
        status.afterTextChanged { instantInputValidation(it, statusWrapper) }
        reason.afterTextChanged { instantInputValidation(it, reasonWrapper) }
    }

    /**
     * Non-empty text clears only this field's error. Empty text reruns the whole page validator,
     * which may flag a different, earlier field first.
     */
    private fun instantInputValidation(inputField: String, textInputLayout: TextInputLayout) {
        if (TextUtils.isEmpty(inputField)) {
            when (mActivePage) {
                PAGE_LEAD_INFO -> validateLeadInfoInputs()
                PAGE_ADDRESS_INFO -> validateMoreInputs()
            }
        } else {
            clearInputError(textInputLayout)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy(this)
    }

    /**
     * Nothing happens when the data set or its sales-office list is null. An empty list shows a
     * toast instead. Picking an office clears the chosen district and reloads the district list
     * with progress, because districts belong to a sales office.
     */
    private fun showSalesOfficeList() {
        viewModel.prospectDataSetResponse.value?.salesOffice?.let {
            val optionList = arrayOfNulls<CharSequence>(it.size)
            if (optionList.isNullOrEmpty()) {
                activity?.toast(getString(R.string.label_no_items))
                return
            }
            it.forEachIndexed { index, salesOffice ->
                optionList[index] = salesOffice.office
            }

            val builder = AlertDialog.Builder(context!!)
            builder.setItems(optionList) { _, which ->
                salesOffice.setText(optionList[which])
                mSelectedSalesOffice = it[which].salesOfficeId
                mSelectedDistrict=null
                salesDistrict.setText(null)
                getDistrict(true, mSelectedSalesOffice!!)
            }
            builder.show()
        }
    }

    /**
     * The result arrives through salesDistrictResponse, whose observer hides the progress.
     */
    private fun getDistrict(showProgress: Boolean, salesOfficeId: Int) {
        if (showProgress) {
            showLoading()
        }
        viewModel.getDistrict(salesOfficeId)
    }

    /**
     * Same pattern as the other pickers: the option at index which maps to list element which, and
     * that element supplies the id.
     */
    private fun showStateList() {
        viewModel.prospectDataSetResponse.value?.state?.let {
            val optionList = arrayOfNulls<CharSequence>(it.size)
            if (optionList.isNullOrEmpty()) {
                activity?.toast(getString(R.string.label_no_items))
                return
            }
            it.forEachIndexed { index, state ->
                optionList[index] = state.stateName
            }
            val builder = AlertDialog.Builder(context!!)
            builder.setItems(optionList) { _, which ->
                stateProvince.setText(optionList[which])
                mSelectedState = it[which].stateId
            }
            builder.show()
        }
    }

    /**
     * Stores the customer id of the chosen entry in mSelectedProductCustomer, which is sent as
     * distributor_id.
     */
    private fun showDistributorList() {
        viewModel.prospectDataSetResponse.value?.customers?.let {
            val optionList = arrayOfNulls<CharSequence>(it.size)
            if (optionList.isNullOrEmpty()) {
                activity?.toast(getString(R.string.label_no_items))
                return
            }
            it.forEachIndexed { index, parentSapCustomer ->
                optionList[index] = parentSapCustomer.customerName
            }
            val builder = AlertDialog.Builder(context!!)
            builder.setItems(optionList) { _, which ->
                parentSapCustomer.setText(optionList[which])
                mSelectedProductCustomer = it[which].customerId
            }
            builder.show()
        }
    }

    /**
     * The options come from the category list of the loaded data set.
     */
    private fun showCategoryList() {
        viewModel.prospectDataSetResponse.value?.category?.let {
            val optionList = arrayOfNulls<CharSequence>(it.size)
            if (optionList.isNullOrEmpty()) {
                activity?.toast(getString(R.string.label_no_items))
                return
            }
            it.forEachIndexed { index, parentSapCustomer ->
                optionList[index] = parentSapCustomer.categoryName
            }
            val builder = AlertDialog.Builder(context!!)
            builder.setItems(optionList) { _, which ->
                category.setText(optionList[which])
                // A new category clears the sub-category, and the sub-category field is hidden
                // when the category has an empty sub-category list. A null list hides it as
                // well.
                mSelectedCategory = it[which].categoryId
                subCategory.setText(null)
                mSelectedSubCategory = null
                subCategoryWrapper.visibility =
                    if (it[which].customerSubCategory.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
            builder.show()
        }
    }

    /**
     * Lists the sub-categories of the currently selected category. With no category selected, or
     * one without sub-categories, only a toast is shown.
     */
    private fun showSubCategoryList() {
        getSubCategories().let {
            if (it.isNullOrEmpty()) {
                activity?.toast(getString(R.string.label_no_items))
                return
            }
            val optionList = arrayOfNulls<CharSequence>(it.size)
            it.forEachIndexed { index, parentSapCustomer ->
                optionList[index] = parentSapCustomer?.subCategoryName
            }
            val builder = AlertDialog.Builder(context!!)
            builder.setItems(optionList) { _, which ->
                subCategory.setText(optionList[which])
                mSelectedSubCategory = it[which]?.subCategoryId
            }
            builder.show()
        }

    }

    /**
     * Matches the category by mSelectedCategory. It returns null when no category matches or the
     * data set is missing.
     */
    private fun getSubCategories(): List<CustomerSubCategory?>? {
        val filteredCategory =
            viewModel.prospectDataSetResponse.value?.category?.firstOrNull { it.categoryId == mSelectedCategory }
        val subCategory = filteredCategory?.customerSubCategory
        return subCategory
    }

    /**
     * Unlike the other pickers, a null district list also yields size 0, so it shows the no-items
     * toast.
     */
    private fun showDistrictList() {
        viewModel.salesDistrictResponse.value.let {
            val optionList = arrayOfNulls<CharSequence>(it?.size ?: 0)
            if (optionList.isNullOrEmpty()) {
                activity?.toast(getString(R.string.label_no_items))
                return
            }

            it?.forEachIndexed { index, district ->
                optionList[index] = district.district
            }

            val builder = AlertDialog.Builder(context!!)
            builder.setItems(optionList) { _, which ->
                salesDistrict.setText(optionList[which])
                mSelectedDistrict = it?.get(which)?.districtId
            }
            builder.show()
        }

    }


    /**
     * The id is taken from pSourceId of the chosen customer source.
     */
    private fun showSourceList() {
        viewModel.prospectDataSetResponse.value?.customerSource?.let {
            val optionList = arrayOfNulls<CharSequence>(it.size)
            if (optionList.isNullOrEmpty()) {
                activity?.toast(getString(R.string.label_no_items))
                return
            }
            it.forEachIndexed { index, customerSource ->
                optionList[index] = customerSource.sourceName
            }
            val builder = AlertDialog.Builder(context!!)
            builder.setItems(optionList) { _, which ->
                source.setText(optionList[which])
                mSelectedCustomerSource = it[which].pSourceId
            }
            builder.show()
        }
    }

    /**
     * Score choices come from a string array resource, so the stored value is the displayed text
     * itself.
     */
    private fun showScoreList() {
        val optionList = resources.getStringArray(R.array.prospect_score)
        if (optionList.isNullOrEmpty()) {
            activity?.toast(getString(R.string.label_no_items))
            return
        }

        val builder = AlertDialog.Builder(context!!)
        builder.setItems(optionList) { _, which ->
            score.setText(optionList[which])
            mSelectedScore = optionList[which]
        }
        builder.show()
    }

    /**
     * Picking a product group clears the material group, whose options depend on the selected
     * group.
     */
    private fun showProductDivisionList() {
        viewModel.prospectDataSetResponse.value?.productGroupItem?.let {
            val optionList = arrayOfNulls<CharSequence>(it.size)
            if (optionList.isNullOrEmpty()) {
                activity?.toast(getString(R.string.label_no_items))
                return
            }
            it.forEachIndexed { index, productDivision ->
                optionList[index] = productDivision.groupName
            }
            val builder = AlertDialog.Builder(context!!)
            builder.setItems(optionList) { _, which ->
                division.setText(optionList[which])
                mSelectedProductDivision = it[which].groupId
                materialGroup.setText(null)
                mSelectedMaterialGroup = null
            }
            builder.show()
        }
    }

    /**
     * Options are the productDivision entries of the group matching mSelectedProductDivision. With
     * no group selected, or an empty list, only a toast is shown.
     */
    private fun showMaterialGroupList() {
        viewModel.prospectDataSetResponse.value?.productGroupItem?.let { productGroup ->
            val filteredMaterialGroup =
                productGroup.firstOrNull { it.groupId == mSelectedProductDivision }
            val materialGroup = filteredMaterialGroup?.productDivision
            if (materialGroup.isNullOrEmpty()) {
                activity?.toast(getString(R.string.label_no_items))
                return
            }

            val optionList = arrayOfNulls<CharSequence>(materialGroup.size)
            materialGroup.forEachIndexed { index, group ->
                optionList[index] = group?.divisionName
            }
            val builder = AlertDialog.Builder(context!!)
            builder.setItems(optionList) { _, which ->
                materialGroup?.let { list ->
                    this.materialGroup.setText(optionList[which])
                    mSelectedMaterialGroup = list[which]?.divisionId

                }
            }
            builder.show()
        }
    }

    /**
     * Changing status always clears the lost reason. The reason field is shown only for the entry
     * at index 2 of the prospect_status array.
     */
    private fun showStatusList() {
        val optionList = resources.getStringArray(R.array.prospect_status)
        if (optionList.isNullOrEmpty()) {
            activity?.toast(getString(R.string.label_no_items))
            return
        }

        val builder = AlertDialog.Builder(context!!)
        builder.setItems(optionList) { _, which ->
            status.setText(optionList[which])
            mSelectedStatus = optionList[which]
            reason.setText(null)
            mSelectedLostStatus = null
            reasonWrapper.visibility = if (which == 2) View.VISIBLE else View.GONE
        }
        builder.show()
    }

    /**
     * The stored reason is the display text from the prospect_status_lost_categories array, sent
     * as prospect_status_reason.
     */
    private fun showStatusLostList() {
        val optionList = resources.getStringArray(R.array.prospect_status_lost_categories)
        if (optionList.isNullOrEmpty()) {
            activity?.toast(getString(R.string.label_no_items))
            return
        }

        val builder = AlertDialog.Builder(context!!)
        builder.setItems(optionList) { _, which ->
            reason.setText(optionList[which])
            mSelectedLostStatus = optionList[which]
        }
        builder.show()
    }

    /**
     * Opens at today's date, and minDate set to now blocks earlier days. DatePickerDialog months
     * are zero-based, so the +1 turns month index 0 into "01" in the yyyy-MM-dd text.
     */
    private fun showLeaveDatePicker() {
        val calendar = Calendar.getInstance().apply {
            time = Date()
        }
        hideKeyboard(activity!!)
        val datePickerDialog = DatePickerDialog(
            context!!,
            { _, y, m, d ->
                reminder.setText(String.format("%04d-%02d-%02d", y, m + 1, d))
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DATE)
        )
        val datePicker = datePickerDialog.datePicker
        datePicker.minDate = calendar.timeInMillis
        datePickerDialog.show()
    }

    /**
     * Entry point for the host's geo-location action. It runs the permission-checked lookup
     * without setting mCreateProspectRequestStatus, so a fetched place only prefills the address
     * fields.
     */
    fun onActionPerformed() {
        fetchCurrentPlaceWithPermissionCheck()
    }

    /**
     * True only while a submit is waiting for a location. getPlaceById reads it to choose between
     * createProspect and prefilling. Every failure path and createProspect reset it.
     */
    internal var mCreateProspectRequestStatus = false

    /**
     * Runs only once the permission is granted. If the device location settings already allow the
     * request, the place lookup starts; otherwise the pending submit is dropped and the failure is
     * handed on to be resolved.
     */
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    fun fetchCurrentPlace() {
        mSettingsClient?.checkLocationSettings(mLocationSettingsRequest)
            ?.addOnSuccessListener {
                startCurrentPlaceRequest()
            }
            ?.addOnFailureListener {
                mCreateProspectRequestStatus = false
                resolveLocationProviderAccessRequestFailure(it)
            }
    }

    /**
     * Initializes the Places SDK with the app's key on first use, then creates a fresh client
     * before starting the lookup.
     */
    private fun startCurrentPlaceRequest() {
        showLoading()
        if (!Places.isInitialized())
            Places.initialize(context!!, getString(R.string.google_service_api_key))
        placesClient = Places.createClient(context!!)
        getCurrentPlaceId()
    }

    /**
     * RESOLUTION_REQUIRED opens the system dialog to turn on location, using request code 100,
     * which onActivityResult matches. Other status codes, apart from the settings-unavailable
     * toast, are ignored.
     */
    private fun resolveLocationProviderAccessRequestFailure(exception: java.lang.Exception) {
        val statusCode = (exception as ApiException).statusCode

        when (statusCode) {
            LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                val rae = exception as ResolvableApiException
                startIntentSenderForResult(rae.resolution.intentSender, 100, null, 0, 0, 0, null)
            } catch (sie: Exception) {
                activity?.toast(getString(R.string.something_went_wrong))
            }
            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> activity?.toast("Location settings are inadequate, and cannot be fixed here. Fix in Settings.")
        }
    }

    /**
     * Remaining retries for findCurrentPlace. It is reset to 15 on success and after giving up, so
     * each lookup gets up to 16 attempts.
     */
    internal var retryCounter = 15

    @SuppressLint("MissingPermission")
    internal fun getCurrentPlaceId() {
        val currentPlaceRequest: FindCurrentPlaceRequest =
            FindCurrentPlaceRequest.builder(Arrays.asList(Place.Field.ID)).build()
        placesClient.findCurrentPlace(currentPlaceRequest).addOnSuccessListener { response ->
            getPlaceById(response, 0)
            retryCounter = 15
        }.addOnFailureListener { exception ->
            // Retry a limited number of times before giving up
            if (retryCounter > 0) {
                retryCounter--
                getCurrentPlaceId()
            } else {
                retryCounter = 15
                mCreateProspectRequestStatus = false
                hideLoading()
                showAlertMessage(exception.message ?: getString(R.string.something_went_wrong))
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun getPlaceById(
        findCurrentPlaceResponse: FindCurrentPlaceResponse?,
        currentPlacePosition: Int
    ) {
        val placeId: String? =
            findCurrentPlaceResponse?.placeLikelihoods?.getOrNull(currentPlacePosition)?.place?.id

        placeId?.let {
            val placeFields = Arrays.asList(
                Place.Field.LAT_LNG,
                Place.Field.ADDRESS,
                Place.Field.ADDRESS_COMPONENTS
            )
            val placeRequest: FetchPlaceRequest = FetchPlaceRequest.builder(it, placeFields).build()

            // On success the place is stored, then either the pending submit runs or the address
            // fields are filled.
            placesClient.fetchPlace(placeRequest).addOnSuccessListener { response ->
                placeFromIntent = response?.place

                if (mCreateProspectRequestStatus)
                    createProspect()
                else {
                    hideLoading()
                    prefillFieldsFromGeoLocation()
                }

            }.addOnFailureListener { exception ->
                mCreateProspectRequestStatus = false

                // The flag is cleared before this fallback, so a place found by a later index only
                // prefills fields. For status 9013 the next index is tried while one exists: with
                // 3 likelihoods, position 1 goes on to 2 (2 >= 2), but position 2 stops (2 >= 3 is
                // false).
                val statusCode = (exception as ApiException).statusCode
                // On status 9013 fall back to the next likely place, if any
                if (statusCode == 9013 &&
                    (findCurrentPlaceResponse?.placeLikelihoods?.size
                        ?: -1) - 1 >= currentPlacePosition + 1
                )
                    getPlaceById(findCurrentPlaceResponse, currentPlacePosition + 1)
                else {
                    hideLoading()
                    showAlertMessage(exception.message ?: getString(R.string.something_went_wrong))
                }
            }
        }
    }

    /**
     * Uses the first address component tagged "locality" as the city and the first tagged
     * "postal_code" as the zip code. Missing components leave those fields empty.
     */
    private fun prefillFieldsFromGeoLocation() {
        val addressComponents = placeFromIntent!!.addressComponents?.asList()
        val cityComponent = addressComponents?.firstOrNull { it.types.contains("locality") }
        val zipComponent = addressComponents?.firstOrNull { it.types.contains("postal_code") }
        address.setText(placeFromIntent?.address)
        city.setText(cityComponent?.name)
        zipCode.setText(zipComponent?.name)
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onLocationDenied() {
        activity?.toast(getString(R.string.permission_location_denied))
    }

    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    fun showRationaleForLocation(request: PermissionRequest) {
        showRationaleDialog(R.string.permission_location_rationale, request)
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onLocationNeverAskAgain() {
        activity?.toast(getString(R.string.permission_location_never_ask_again))
    }

    /**
     * The dialog cannot be dismissed by tapping outside it, so the pending permission request
     * always ends in proceed or cancel.
     */
    private fun showRationaleDialog(@StringRes messageResId: Int, request: PermissionRequest) {
        AlertDialog.Builder(context!!)
            .setPositiveButton(R.string.action_allow) { _, _ -> request.proceed() }
            .setNegativeButton(R.string.action_deny) { _, _ -> request.cancel() }
            .setCancelable(false)
            .setMessage(messageResId)
            .show()
    }

    /**
     * Describes a high-accuracy request (10000 ms interval, 5000 ms fastest) used only to check
     * device settings. No location updates are requested from it.
     */
    private fun buildLocationSettingsRequest() {
        LocationRequest.create()?.apply {
            interval = 10000
            fastestInterval = 5000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            mSettingsClient = LocationServices.getSettingsClient(activity!!)
            val builder = LocationSettingsRequest.Builder()
            builder.addLocationRequest(this)
            mLocationSettingsRequest = builder.build()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // 100 is the request code used by the location-settings resolution dialog. After the
            // user enables location, the place lookup starts 1000 ms later; cancelling only shows
            // a toast.
            100 -> when (resultCode) {
                Activity.RESULT_OK -> {
                    Handler().postDelayed({
                        startCurrentPlaceRequest()
                    }, 1000)
                }
                Activity.RESULT_CANCELED -> {
                    activity?.toast(getString(R.string.error_turn_on_location_service))
                }
            }
        }
    }

    companion object {

        private const val PAGE_LEAD_INFO = 0
        private const val PAGE_ADDRESS_INFO = 1

        /**
         * Returns a fragment whose arguments are the given bundle.
         */
        @JvmStatic
        fun newInstance(bundle: Bundle) = DMAAddProspectFragment().apply {
            arguments = bundle
        }
    }
}
