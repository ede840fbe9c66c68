/*
 * Runs a three-page form that creates or updates a prospect: lead info, then address info, then a
 * last page that collects product divisions. Loading happens in stages. The view model first
 * fetches a lookup data set. In update mode, the existing prospect is then fetched and written
 * into the fields. Each pick-list dialog is built from that data set and stores the chosen ID in
 * an mSelected field, which createProspect later puts into the JSON body. A submit on the last
 * page needs a device place; if none is cached, the permission-checked location path runs, and the
 * fetched place calls createProspect because mCreateProspectRequestStatus was set. The same path
 * started through onActionPerformed only prefills the address fields.
 */
package com.lorriro.tez.screen.ui.general.addprospect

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
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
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
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorriro.tez.R
import com.lorriro.tez.adapter.CreateSubDealerAdapter
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.model.ProspectBusinessItem
import com.lorriro.tez.model.SubDealerProductDivisionItem
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.PrefHelper
import com.lorriro.tez.util.Util
import com.lorriro.tez.util.afterTextChanged
import com.lorriro.tez.util.toast
import kotlinx.android.synthetic.main.add_prospect_fragment.*
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

/**
 * PermissionsDispatcher generates fetchCurrentPlaceWithPermissionCheck and the two-argument
 * onRequestPermissionsResult used below from this annotation, and routes them to the annotated
 * location methods further down.
 */
@RuntimePermissions
class AddProspectFragment : TezFragment(), View.OnClickListener {

    /**
     * Read from the arguments in onCreate and used only to preselect the radio button. The type_id
     * that is actually sent comes from the radio group via getLeadType.
     */
    private var mSourceProspectType = SOURCE_PROSPECT_B2B

    /**
     * Index of the visible page, 0 to 2 as in the PAGE_ constants. controlLayoutVisibility changes
     * it, and it selects which validation runs and what submit does.
     */
    private var mActivePage: Int = 0
    /**
     * The value "action_update" makes the form load an existing prospect and label the last button
     * as update. Any other value acts as create.
     */
    private var mActiveAction: String? = null
    /**
     * These IDs start at 0 and are replaced by the pick-list dialogs or by populateData.
     * createProspect sends them unchanged, so they must stay in step with the text shown in their
     * fields.
     */
    private var mSelectedProductDivision: Int? = 0
    private var mSelectedCustomerSource: Int? = 0
    private var mSelectedIndustry: Int? = 0
    private var mSelectedSalesOffice: Int? = 0
    private var mSelectedState: Int? = 0
    private var mSelectedDistrict: Int? = 0

    private lateinit var createSubDealerAdapter: CreateSubDealerAdapter

    private var mLocationSettingsRequest: LocationSettingsRequest? = null
    private var mSettingsClient: SettingsClient? = null

    /**
     * Place resolved from the device location. Once it is set, later submits skip the location
     * lookup, and its LatLng supplies latitude and longitude.
     */
    private var placeFromIntent: Place? = null
    private lateinit var placesClient: PlacesClient
    /**
     * True while a submit waits for a location. It tells the fetched-place callback to submit
     * instead of prefilling the address. Failure paths clear it, and createProspect clears it
     * before sending.
     */
    internal var mCreateProspectRequestStatus = false
    /**
     * Failures of findCurrentPlace left to retry. Each failure decrements it, and a success resets
     * it to 15.
     */
    internal var retryCounter = 15

    private lateinit var viewModel: AddProspectViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.add_prospect_fragment, container, false)
    }

    /**
     * The arguments are read before any view exists. toInt throws unless source_prospect_type
     * converts to a numeric string.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActiveAction = getExtraData("action").toString()
        mSourceProspectType = getExtraData("source_prospect_type").toString().toInt()
        viewModel = ViewModelProviders.of(this).get(AddProspectViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter is created before the observers are registered, because populateData adds
        // the loaded products to it.
        createSubDealerAdapter = CreateSubDealerAdapter(context!!, ArrayList())
        productDivisionList.adapter = createSubDealerAdapter
        registerListeners()
        registerObservables()
        fetchRemoteData()
        buildLocationSettingsRequest()
        prepareUIByAction()
    }

    /**
     * Checks radio button first for B2B and second for every other type, which keeps it consistent
     * with getLeadType's mapping.
     */
    private fun prepareUIByAction() {
        if (mSourceProspectType == SOURCE_PROSPECT_B2B) radioGroupProspect.check(R.id.first)
        else radioGroupProspect.check(R.id.second)
    }

    /**
     * Describes a high-accuracy location request with a 10 s interval and 5 s fastest interval.
     * fetchCurrentPlace checks the device's location settings against it before querying Places.
     * Calling activity!! here requires the fragment to be attached.
     */
    private fun buildLocationSettingsRequest() {
        LocationRequest.create()?.apply {
            setInterval(10000L)
            setFastestInterval(5000L)
            setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

            this.let {
                mSettingsClient = LocationServices.getSettingsClient(activity!!)

                val builder = LocationSettingsRequest.Builder()
                builder.addLocationRequest(this)  // It returns builder object (updated one)
                mLocationSettingsRequest = builder.build()
            }
        }
    }

    /**
     * Forwards to the overload generated by PermissionsDispatcher, which calls fetchCurrentPlace
     * when granted or the denied and never-ask handlers otherwise.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * The lookup button also calls this to retry. startLookUp is ended by lookUpCompleted or by
     * showLookUpMessage in the observers.
     */
    private fun fetchRemoteData() {
        startLookUp()
        viewModel.fetchProspectDataSet()
    }

    /**
     * Second loading stage, run each time the data set arrives. In update mode the lookup stays
     * open until the prospect details observer completes it; intent_extra_key_1 must parse as an
     * Int here.
     */
    private fun performTaskByAction() {
        if (mActiveAction == "action_update")
            viewModel.getProspect(getExtraData("intent_extra_key_1").toString().toInt())
        else lookUpCompleted()
    }

    private fun registerObservables() {
        // Only the arrival is used here; the pick lists and populateData read the data set back
        // from this LiveData's current value.
        viewModel.prospectDataSetResponse.observe(this, Observer {
            performTaskByAction()
        })

        viewModel.prospectDetailsResponse.observe(this, Observer {
            lookUpCompleted()
            populateData(it)
        })

        // A data-set failure shows its message in the lookup area with the error flag set, leaving
        // the lookup button as the way to retry.
        viewModel.prospectDataSetError.observe(this, Observer {
            showLookUpMessage(it.message, true)
        })

        // After a successful create or update, RESULT_OK is returned to the calling activity and
        // the activity is closed.
        viewModel.prospectResponse.observe(this, Observer {
            hideLoading()
            activity?.setResult(Activity.RESULT_OK)
            activity?.toast(it.message)
            activity?.finish()
        })

        // Only the loading indicator is cleared here; showDistrictList reads the district list
        // from this LiveData later.
        viewModel.salesDistrictResponse.observe(this, Observer {
            hideLoading()
        })

        // A create or update failure clears loading and shows the message in an alert, leaving the
        // form and its values in place for another submit.
        viewModel.createProspectError.observe(this, Observer {
            hideLoading()
            showAlertMessage(it.message)
        })
    }

    /**
     * Maps the prospect's stored IDs back to display names by comparing them as strings. For
     * example, a salesOffice value of "12" matches the office whose salesOfficeId is 12. Without a
     * match, the field is cleared and the selected ID becomes null.
     */
    private fun populateData(businessItem: ProspectBusinessItem?) {
        val salesOfficeItem = viewModel.prospectDataSetResponse.value?.salesOffice?.find { item ->
            item.salesOfficeId.toString() == businessItem?.salesOffice
        }

        val industryItem = viewModel.prospectDataSetResponse.value?.industry?.find { item ->
            item.industryId.toString() == businessItem?.industryId
        }

        val customerSourceItem = viewModel.prospectDataSetResponse.value?.customerSource?.find { item ->
            item.pSourceId.toString() == businessItem?.sourceId
        }

        fullName.setText(businessItem?.name)
        organization.setText(businessItem?.organization)
        mobile.setText(businessItem?.mobile)
        gstStatus.setText(businessItem?.gstStatus)
        gstNumber.setText(businessItem?.gstNumber)
        // The GST number field is shown only when the stored status equals the registered label
        // text exactly.
        gstNumberWrapper.visibility =
            if (businessItem?.gstStatus == getString(R.string.label_gst_registered))
                View.VISIBLE
            else View.GONE
        customerGroup.setText(salesOfficeItem?.office)
        industry.setText(industryItem?.industryName)
        source.setText(customerSourceItem?.sourceName)
        remarks.setText(businessItem?.remarks)

        country.setText(businessItem?.country)
        address.setText(businessItem?.address)
        salesDistrict.setText(businessItem?.salesDistrict)
        city.setText(businessItem?.city)
        zipCode.setText(businessItem?.zipCode)

        stateProvince.setText(businessItem?.state)

        createSubDealerAdapter.addItems(businessItem?.products ?: ArrayList())

        // Storing the loaded IDs means an update with untouched pickers sends back the same values
        // it received.
        mSelectedCustomerSource = customerSourceItem?.pSourceId
        mSelectedIndustry = industryItem?.industryId
        mSelectedSalesOffice = salesOfficeItem?.salesOfficeId
        mSelectedState = businessItem?.stateId
        mSelectedDistrict = businessItem?.districtId

        // Loads districts for the stored office without a progress indicator, so the district
        // picker has data. Unlike picking a new office, this keeps the loaded mSelectedDistrict.
        salesOfficeItem?.let { getDistrict(false, it.salesOfficeId!!) }
    }

    /**
     * Clicks on the read-only picker fields open their dialogs. Every text change re-runs
     * validation through instantInputValidation.
     */
    private fun registerListeners() {
        actionSubmit.setOnClickListener(this)
        goBack.setOnClickListener(this)
        lookUpButton.setOnClickListener(this)

        customerGroup.setOnClickListener(this)
        industry.setOnClickListener(this)
        source.setOnClickListener(this)
        productDivision.setOnClickListener(this)
        gstStatus.setOnClickListener(this)
        actionAdd.setOnClickListener(this)
        stateProvince.setOnClickListener(this)
        salesDistrict.setOnClickListener(this)

        fullName.afterTextChanged {
            instantInputValidation(it, fullNameWrapper)
        }
        organization.afterTextChanged {
            instantInputValidation(it, organizationWrapper)
        }
        mobile.afterTextChanged {
            instantInputValidation(it, mobileWrapper)
        }
        gstStatus.afterTextChanged {
            instantInputValidation(it, gstStatusWrapper)
        }
        gstNumber.afterTextChanged {
            instantInputValidation(it, gstNumberWrapper)
        }
        customerGroup.afterTextChanged {
            instantInputValidation(it, customerGroupWrapper)
        }
        industry.afterTextChanged {
            instantInputValidation(it, industryWrapper)
        }
        source.afterTextChanged {
            instantInputValidation(it, sourceWrapper)
        }
        country.afterTextChanged {
            instantInputValidation(it, countryWrapper)
        }
        address.afterTextChanged {
            instantInputValidation(it, addressWrapper)
        }
        salesDistrict.afterTextChanged {
            instantInputValidation(it, salesDistrictWrapper)
        }
        city.afterTextChanged {
            instantInputValidation(it, cityWrapper)
        }
        zipCode.afterTextChanged {
            instantInputValidation(it, zipCodeWrapper)
        }
        stateProvince.afterTextChanged {
            instantInputValidation(it, stateProvinceWrapper)
        }
        productDivision.afterTextChanged {
            instantInputValidation(it, productDivisionWrapper)
        }
    }

    /**
     * Non-empty input clears only this field's error. Emptying a field re-runs the whole current
     * page's validation, which marks the first failing field in page order, and that may be a
     * different field.
     */
    private fun instantInputValidation(inputField: String, textInputLayout: TextInputLayout) {
        if (!TextUtils.isEmpty(inputField)) {
            clearInputError(textInputLayout)
        } else {
            // Validate current active layout by mActivePage
            if (mActivePage == PAGE_LEAD_INFO) {
                validateLeadInfoInputs()
            } else if (mActivePage == PAGE_ADDRESS_INFO) {
                validateAddressInfoInputs()
            }
        }
    }

    override fun onClick(view: View?) {
        // The view id selects the handler. The field ids open their matching pick dialog, and
        // goBack moves one page back.
        when (view!!.id) {
            R.id.lookUpButton -> fetchRemoteData()
            R.id.goBack -> controlLayoutVisibility(false)
            R.id.customerGroup -> showSalesOfficeList()
            R.id.salesDistrict -> showDistrictList()
            R.id.industry -> showIndustryList()
            R.id.source -> showSourceList()
            R.id.productDivision -> showProductDivisionList()
            R.id.stateProvince -> showStateList()
            R.id.gstStatus -> showGstStatus()
            // Adds a division row only after the division field passes validation. A row counts as
            // a duplicate when both productDivision and productSapCustomer equal those of an
            // existing row.
            R.id.actionAdd -> {
                if (validateProductInfoInputs()) {
                    val item: SubDealerProductDivisionItem = getSubDealerDivisionItem()

                    val isAlreadyAdded = createSubDealerAdapter.items
                        .any { it.productDivision == item.productDivision && it.productSapCustomer == item.productSapCustomer }

                    if (!isAlreadyAdded) {
                        createSubDealerAdapter.addItem(item)
                        // The scroll is posted so it runs after the new row has been laid out.
                        scroller.post {
                            scroller.fullScroll(View.FOCUS_DOWN)
                        }
                    } else activity?.toast(item.productDivisionName + " already added")
                }
            }
            // On pages 0 and 1, a valid page advances. On the last page, at least one division is
            // required. With a cached place the request is sent at once; otherwise the pending
            // flag is set and the location lookup starts, and its success path sends.
            R.id.actionSubmit -> {
                if (activeFormValidationStatus()) {
                    if (isLastPage()) {
                        if (createSubDealerAdapter.items.isNotEmpty()) {
                            if (placeFromIntent != null) createProspect()
                            else {
                                mCreateProspectRequestStatus = true
                                fetchCurrentPlaceWithPermissionCheck()
                            }
                        } else {
                            activity?.toast(getString(R.string.warning_add_product_division))
                        }
                    }
                    else controlLayoutVisibility(true)
                }
            }
        }
    }

    /**
     * The chosen label is written into gstStatus itself, so isGstRegistered and the gst_status
     * field in the body compare and send this label text.
     */
    private fun showGstStatus() {
        val items = arrayOf<CharSequence>(
            getString(R.string.label_gst_registered),
            getString(R.string.label_gst_not_registered)
        )
        AlertDialog.Builder(context!!)
            .setItems(items) { dialogInterface, i ->
                gstStatus.setText(items[i])
                gstNumberWrapper.visibility =
                    if (items[i] == getString(R.string.label_gst_registered))
                        View.VISIBLE
                    else View.GONE
            }.show()
    }


    /**
     * Builds an adapter row from the current division text and the selected division ID, with the
     * two remaining constructor arguments null.
     */
    private fun getSubDealerDivisionItem(): SubDealerProductDivisionItem {
        return SubDealerProductDivisionItem(
            productDivision.text.toString(),
            null,
            mSelectedProductDivision,
            null
        )
    }

    /**
     * The pending flag is cleared first, so a later place fetch started from the host only
     * prefills. gst_number is null unless the status is registered. Latitude and longitude are
     * null when no place is cached. The action and the intent_extra_key_1 string go to the view
     * model together with the body.
     */
    private fun createProspect() {
        showLoading()
        mCreateProspectRequestStatus = false
        val body = JsonObject().apply {
            addProperty("user_id", PrefHelper.getUser(context!!)?.id)
            addProperty("type_id", getLeadType())
            addProperty("name", fullName.text.toString().trim())
            addProperty("organization", organization.text.toString().trim())
            addProperty("mobile", mobile.text.toString().trim())
            addProperty("gst_status", gstStatus.text.toString().trim())
            addProperty("gst_number", if (isGstRegistered()) gstNumber.text.toString() else null)
            addProperty("sales_office", mSelectedSalesOffice)
            addProperty("industry_id", mSelectedIndustry)
            addProperty("remarks", remarks.text.toString().trim())
            addProperty("country", country.text.toString().trim())
            addProperty("address", address.text.toString().trim())
            addProperty("district", mSelectedDistrict)
            addProperty("city", city.text.toString().trim())
            addProperty("zip_code", zipCode.text.toString().trim())
            addProperty("state", mSelectedState)
            addProperty("source", mSelectedCustomerSource)
            add("division", getDivisionItems())
            addProperty("latitude", placeFromIntent?.latLng?.latitude)
            addProperty("longitude", placeFromIntent?.latLng?.longitude)
        }

        viewModel.createProspect(
            mActiveAction,
            getExtraData("intent_extra_key_1").toString(),
            body
        )
    }

    /**
     * Only each row's productDivision is sent, one object per adapter row in list order.
     */
    private fun getDivisionItems(): JsonArray {
        val items = JsonArray()
        createSubDealerAdapter.items.forEach {
            items.add(JsonObject().apply { addProperty("product_division", it.productDivision) })
        }
        return items
    }

    /**
     * The first radio button maps to SOURCE_PROSPECT_B2B (1), anything else to SOURCE_PROSPECT_B2C
     * (2).
     */
    private fun getLeadType(): Int {
        return if (radioGroupProspect.checkedRadioButtonId == R.id.first)
            SOURCE_PROSPECT_B2B
        else SOURCE_PROSPECT_B2C
    }

    /**
     * The last page always passes here; its own rule, at least one division, is checked in
     * onClick. An index outside 0 to 2 fails.
     */
    private fun activeFormValidationStatus(): Boolean {
        return when (mActivePage) {
            PAGE_LEAD_INFO -> validateLeadInfoInputs()
            PAGE_ADDRESS_INFO -> validateAddressInfoInputs()
            PAGE_ADDITIONAL_INFO -> true
            else -> false
        }
    }

    /**
     * Moves exactly one page with no range check. It relies on the back button being hidden on the
     * first page and on forward moves happening only before the last page. It also tells a host
     * implementing ActionCallback whether to show the geo-location action.
     */
    private fun controlLayoutVisibility(isForward: Boolean) {
        mActivePage = if (isForward) mActivePage + 1 else mActivePage - 1
        // The two steppers swap: layoutStepper is visible on pages 0 and 1, and layoutStepper1
        // only on the last page.
        layoutStepper.visibility =
            if (isLastPage())
                View.GONE
            else View.VISIBLE;
        layoutStepper1.visibility =
            if (!isLastPage())
                View.GONE
            else View.VISIBLE;
        goBack.visibility =
            if (!isFirstPage())
                View.VISIBLE
            else View.GONE
        actionSubmit.text =
            getString(
                if (isLastPage())
                    getButtonTextByAction()
                else R.string.action_next
            )

        // Page 0 resets the customer icon. Page 1 tints it amber to mark the first step done. Page
        // 2 leaves the icons as they are.
        when (mActivePage) {
            PAGE_LEAD_INFO -> {
                showFormLayout(layoutLeadInfo)
                fillStepperIconsBackgroundTint()
            }
            PAGE_ADDRESS_INFO -> {
                showFormLayout(layoutAddressInfo)
                fillStepperIconsBackgroundTint(iconCustomerInfo)
            }
            PAGE_ADDITIONAL_INFO -> showFormLayout(layoutAdditionalInfo)
        }
        // The 100 ms delay lets the visibility changes lay out before the form scrolls to the top
        // and focus moves to focusableView.
        scroller.postDelayed({
            scroller.fullScroll(View.FOCUS_UP)
            focusableView.requestFocus()
        }, 100)

        (context as? ActionCallback)?.onActionPerformed(getActionByPage())
    }

    private fun getButtonTextByAction() =
        if (mActiveAction == "action_update") R.string.action_update else R.string.action_submit

    private fun showFormLayout(view: View) {
        layoutLeadInfo.visibility = View.GONE
        layoutAddressInfo.visibility = View.GONE
        layoutAdditionalInfo.visibility = View.GONE

        view.visibility = View.VISIBLE
    }

    /**
     * Always resets iconCustomerInfo to the dashed filled shape first, then gives each passed view
     * a round amber background. With no arguments it only resets.
     */
    private fun fillStepperIconsBackgroundTint(vararg views: View) {
        iconCustomerInfo.setBackgroundResource(R.drawable.shape_round_dashed_line_filled)

        views.forEach {
            it.setBackgroundResource(R.drawable.bg_round)
            Util.setBackgroundTint(context!!, it, R.color.colorAmber400)
        }
    }

    /**
     * The host receives one of these two strings through ActionCallback: show on the address page,
     * hide on every other page.
     */
    private fun getActionByPage(): String {
        return if (mActivePage == PAGE_ADDRESS_INFO)
            "ACTION_SHOW_FETCH_GEO_LOCATION"
        else "ACTION_HIDE_FETCH_GEO_LOCATION"
    }

    private fun isLastPage() = (mActivePage == PAGE_ADDITIONAL_INFO)

    private fun isFirstPage() = (mActivePage == PAGE_LEAD_INFO)

    /**
     * Only length is checked: a GST number shorter than 15 characters is invalid.
     */
    private fun isInvalidGstNo() = (gstNumber.text!!.length < 15)

    /**
     * Checks fields in display order and stops at the first failure, so only one error is shown
     * per run. Example: an empty organization with a 9-digit mobile reports only the organization.
     * GST number checks apply only when the status is registered.
     */
    private fun validateLeadInfoInputs(): Boolean {
        return when {
            TextUtils.isEmpty(fullName.text) -> {
                showInputError(fullNameWrapper, R.string.error_required)
                false
            }
            TextUtils.isEmpty(organization.text) -> {
                showInputError(organizationWrapper, R.string.error_required)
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
            TextUtils.isEmpty(gstStatus.text) -> {
                showInputError(gstStatusWrapper, R.string.error_required)
                false
            }
            isGstRegistered() && TextUtils.isEmpty(gstNumber.text) -> {
                showInputError(gstNumberWrapper, R.string.error_required)
                false
            }
            isGstRegistered() && isInvalidGstNo() -> {
                showInputError(gstNumberWrapper, R.string.error_gst_no)
                false
            }
            TextUtils.isEmpty(customerGroup.text) -> {
                showInputError(customerGroupWrapper, R.string.error_required)
                false
            }
            TextUtils.isEmpty(salesDistrict.text) -> {
                showInputError(salesDistrictWrapper, R.string.error_required)
                false
            }
            TextUtils.isEmpty(industry.text) -> {
                showInputError(industryWrapper, R.string.error_required)
                false
            }
            TextUtils.isEmpty(source.text) -> {
                showInputError(sourceWrapper, R.string.error_required)
                false
            }
            else -> true
        }
    }

    /**
     * Compares the displayed text with the localized label, so the status exists only as that
     * text.
     */
    private fun isGstRegistered() = gstStatus.text.toString() == getString(R.string.label_gst_registered)

    private fun validateAddressInfoInputs(): Boolean {
        return when {
            TextUtils.isEmpty(country.text) -> {
                showInputError(countryWrapper, R.string.error_required)
                false
            }
            TextUtils.isEmpty(address.text) -> {
                showInputError(addressWrapper, R.string.error_required)
                false
            }
            TextUtils.isEmpty(city.text) -> {
                showInputError(cityWrapper, R.string.error_required)
                false
            }
            TextUtils.isEmpty(zipCode.text) -> {
                showInputError(zipCodeWrapper, R.string.error_required)
                false
            }
            TextUtils.isEmpty(stateProvince.text) -> {
                showInputError(stateProvinceWrapper, R.string.error_required)
                false
            }
            else -> true
        }
    }

    private fun validateProductInfoInputs(): Boolean {
        return if (TextUtils.isEmpty(productDivision.text)) {
            showInputError(productDivisionWrapper, R.string.error_required)
            false
        } else true
    }

    /**
     * A mobile number needs at least 10 characters; longer input passes.
     */
    private fun isInvalidValidMobile() = (mobile.text!!.length < 10)

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy(this)
    }

    /**
     * Picking a new office clears the district and reloads districts with loading shown, because
     * the district list depends on the office.
     */
    private fun showSalesOfficeList() {
        viewModel.prospectDataSetResponse.value?.salesOffice?.let {
            if (it.isEmpty()) {
                activity?.toast(getString(R.string.label_no_items))
                return
            }
            // The item array keeps the list order, so dialog index i maps straight to it[i]; the
            // other pickers build their arrays the same way.
            val items = Array<CharSequence?>(it.size) { i -> it[i].office }
            AlertDialog.Builder(context!!)
                .setItems(items) { dialogInterface, i ->
                    customerGroup.setText(items[i])
                    mSelectedSalesOffice = it[i].salesOfficeId

                    // Clear district dropdown and forward call to get new data-set
                    mSelectedDistrict = 0
                    salesDistrict.setText(null)
                    getDistrict(true, mSelectedSalesOffice!!)
                }.show()
        }
    }

    /**
     * showProgress is true for a user pick and false for the load done by populateData.
     */
    private fun getDistrict(showProgress: Boolean, salesOfficeId: Int) {
        if (showProgress) showLoading()
        viewModel.getDistrict(salesOfficeId)
    }

    private fun showProductDivisionList() {
        viewModel.prospectDataSetResponse.value?.productDivision?.let {
            if (it.isEmpty()) {
                activity?.toast(getString(R.string.label_no_items))
                return
            }
            val items = Array<CharSequence?>(it.size) { i -> it[i].divisionName }
            AlertDialog.Builder(context!!)
                .setItems(items) { dialogInterface, i ->
                    productDivision.setText(items[i])
                    mSelectedProductDivision = it[i].divisionId
                }.show()
        }
    }

    private fun showStateList() {
        viewModel.prospectDataSetResponse.value?.state?.let {
            if (it.isEmpty()) {
                activity?.toast(getString(R.string.label_no_items))
                return
            }
            val items = Array<CharSequence?>(it.size) { i -> it[i].stateName }
            AlertDialog.Builder(context!!)
                .setItems(items) { dialogInterface, i ->
                    stateProvince.setText(items[i])
                    mSelectedState = it[i].stateId
                }.show()
        }
    }

    /**
     * Built from the latest district response. A null or empty response only shows a toast, and
     * index i maps to the same position in that response.
     */
    private fun showDistrictList() {
        viewModel.salesDistrictResponse.value.let {
            val items = Array<CharSequence?>(it?.size ?: 0) { i -> it?.get(i)?.district }
            if (items.isEmpty()) {
                activity?.toast(getString(R.string.label_no_items))
                return@let
            }
            AlertDialog.Builder(context!!)
                .setItems(items) { dialogInterface, i ->
                    salesDistrict.setText(items[i])
                    mSelectedDistrict = it?.get(i)?.districtId
                }.show()
        }
    }

    private fun showIndustryList() {
        viewModel.prospectDataSetResponse.value?.industry?.let {
            if (it.isEmpty()) {
                activity?.toast(getString(R.string.label_no_items))
                return
            }
            val items = Array<CharSequence?>(it.size) { i -> it[i].industryName }
            AlertDialog.Builder(context!!)
                .setItems(items) { dialogInterface, i ->
                    industry.setText(items[i])
                    mSelectedIndustry = it[i].industryId
                }.show()
        }
    }

    private fun showSourceList() {
        viewModel.prospectDataSetResponse.value?.customerSource?.let {
            if (it.isEmpty()) {
                activity?.toast(getString(R.string.label_no_items))
                return
            }
            val items = Array<CharSequence?>(it.size) { i -> it[i].sourceName }
            AlertDialog.Builder(context!!)
                .setItems(items) { dialogInterface, i ->
                    source.setText(items[i])
                    mSelectedCustomerSource = it[i].pSourceId
                }.show()
        }
    }

    /**
     * Entry point for the host's geo-location action. Here the pending flag is normally false, so
     * a fetched place fills the address fields instead of submitting.
     */
    fun onActionPerformed() {
        fetchCurrentPlaceWithPermissionCheck()
    }

    /**
     * Runs only once the permission is granted, through the generated wrapper. The whole chain is
     * skipped while mSettingsClient is null. A settings failure clears the pending flag before
     * trying to resolve the problem.
     */
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    fun fetchCurrentPlace() {
        mSettingsClient
            ?.checkLocationSettings(mLocationSettingsRequest)
            ?.addOnSuccessListener {
                startCurrentPlaceRequest()
            }
            ?.addOnFailureListener { exception ->
                mCreateProspectRequestStatus = false
                resolveLocationProviderAccessRequestFailure(exception)
            }
    }

    /**
     * Places is initialized once per process with the configured key, and a new client is created
     * on every call. showLoading is cleared by the success or failure paths further on.
     */
    private fun startCurrentPlaceRequest() {
        showLoading()
        // Initialize the SDK
        if (!Places.isInitialized())
            Places.initialize(context!!, getString(R.string.google_service_api_key))

        // Create a new PlacesClient instance
        placesClient = Places.createClient(context!!)
        getCurrentPlaceId()
    }

    /**
     * With RESOLUTION_REQUIRED, the system dialog is launched with request code 100, which
     * onActivityResult handles. SETTINGS_CHANGE_UNAVAILABLE shows a toast. Other codes show
     * nothing.
     */
    private fun resolveLocationProviderAccessRequestFailure(exception: Exception) {
        when ((exception as ApiException).statusCode) {
            CommonStatusCodes.RESOLUTION_REQUIRED -> {
                try {
                    val resolvableApiException = exception as ResolvableApiException

                    startIntentSenderForResult(resolvableApiException.resolution.intentSender, 100, null, 0, 0, 0, null)
                } catch (sendEX: Exception) {
                    activity?.toast(getString(R.string.something_went_wrong))
                }
            }
            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                activity?.toast(
                    "Location settings are inadequate, and cannot be fixed here. Fix in Settings."
                )
            }
        }

    }

    /**
     * The call chain starts only from fetchCurrentPlace, after the permission check. Only place
     * IDs are requested, and failures retry immediately: with the counter at 15, that is up to 16
     * attempts before the alert.
     */
    @SuppressLint("MissingPermission")
    internal fun getCurrentPlaceId() {
        val request = FindCurrentPlaceRequest.builder(listOf(Place.Field.ID)).build()
        placesClient
            .findCurrentPlace(request)
            .addOnSuccessListener { findCurrentPlaceResponse ->
                getPlaceById(findCurrentPlaceResponse, 0)
                // Reset after starting the next step, so the next lookup gets the full retry count
                // again.
                retryCounter = 15
            }
            .addOnFailureListener { exception ->
                // Retry a limited number of times before reporting the failure
                if (retryCounter > 0) {
                    retryCounter--
                    getCurrentPlaceId()
                } else {
                    mCreateProspectRequestStatus = false
                    hideLoading()
                    showAlertMessage(
                        exception.message ?: getString(R.string.something_went_wrong)
                    )
                }
            }
    }

    @SuppressLint("SetTextI18n")
    private fun getPlaceById(
        findCurrentPlaceResponse: FindCurrentPlaceResponse?,
        currentPlacePosition: Int
    ) {
        // Takes the likelihood at the given position. A missing response, a position past the end
        // or a place without an ID ends the flow with a generic alert.
        val place = findCurrentPlaceResponse?.placeLikelihoods?.getOrNull(currentPlacePosition)?.place

        if (place?.id == null) {
            mCreateProspectRequestStatus = false
            hideLoading()
            showAlertMessage(getString(R.string.something_went_wrong))
            return
        }

        // Fetches location, formatted address and address components for the chosen ID. On
        // success, the place is cached and then either submitted or used to prefill.
        place?.id?.let {
            val placeFields =
                listOf(Place.Field.LAT_LNG, Place.Field.ADDRESS, Place.Field.ADDRESS_COMPONENTS)
            val request = FetchPlaceRequest.builder(it, placeFields).build()
            placesClient
                .fetchPlace(request)
                .addOnSuccessListener { response: FetchPlaceResponse? ->
                    placeFromIntent = response?.place
                    if (mCreateProspectRequestStatus) createProspect()
                    else {
                        hideLoading()
                        prefillFieldsFromGeoLocation()
                    }
                }
                .addOnFailureListener { exception: Exception ->
                    mCreateProspectRequestStatus = false
                    // On this status code, try the next likely place if there is one
                    if ((exception as ApiException).statusCode == 9013) {
                        if (findCurrentPlaceResponse!!.placeLikelihoods!!.size - 1 >= currentPlacePosition + 1) {
                            getPlaceById(findCurrentPlaceResponse, currentPlacePosition + 1)
                        } else {
                            hideLoading()
                            showAlertMessage(
                                exception.message ?: getString(R.string.something_went_wrong)
                            )
                        }
                    } else {
                        hideLoading()
                        showAlertMessage(
                            exception.message ?: getString(R.string.something_went_wrong)
                        )
                    }
                }
        }

    }

    /**
     * Requires placeFromIntent to be set by the fetch success path. Country, city and zip code
     * come from the first component tagged country, locality or postal_code. A missing component
     * clears its field. State and district are not prefilled.
     */
    private fun prefillFieldsFromGeoLocation() {
        val addressComponents = placeFromIntent!!.addressComponents?.asList()
        val country = addressComponents?.find {
            it.types.contains("country")
        }
        val city = addressComponents?.find {
            it.types.contains("locality")
        }
        val zipCode = addressComponents?.find {
            it.types.contains("postal_code")
        }

        this.country.setText(country?.name)
        this.address.setText(placeFromIntent?.address)
        this.city.setText(city?.name)
        this.zipCode.setText(zipCode?.name)
    }

    /**
     * Called by the generated code when the user denies the request; only a toast is shown and no
     * location flow starts.
     */
    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onLocationDenied() {
        activity?.toast(getString(R.string.permission_location_denied))
    }

    /**
     * Called before the request when a rationale is due; the request object decides whether the
     * permission dialog follows.
     */
    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    fun showRationaleForLocation(request: PermissionRequest) {
        showRationaleDialog(R.string.permission_location_rationale, request)
    }

    /**
     * Called once the user has chosen never to be asked again; later calls of the wrapper end here
     * without showing the permission dialog.
     */
    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onLocationNeverAskAgain() {
        activity?.toast(getString(R.string.permission_location_never_ask_again))
    }

    /**
     * The dialog cannot be dismissed without choosing. Allow continues the permission request, and
     * Deny cancels it, which leads to the denied callback.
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
     * Request code 100 matches the resolution started in
     * resolveLocationProviderAccessRequestFailure. When the user enables location, the Places
     * request starts after a 1-second delay. When the user cancels, only a toast is shown.
     */
    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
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

    /**
     * The page indices must match the order handled in controlLayoutVisibility. The lead types 1
     * and 2 are sent as type_id and compared with the arguments in prepareUIByAction.
     */
    companion object {
        private const val PAGE_LEAD_INFO = 0
        private const val PAGE_ADDRESS_INFO = 1
        private const val PAGE_ADDITIONAL_INFO = 2
        const val SOURCE_PROSPECT_B2B = 1
        const val SOURCE_PROSPECT_B2C = 2

        /**
         * The bundle must hold action and source_prospect_type for onCreate, and
         * intent_extra_key_1 in update mode.
         */
        @JvmStatic
        fun newInstance(bundle: Bundle): AddProspectFragment {
            return AddProspectFragment().apply { arguments = bundle }
        }
    }
}
