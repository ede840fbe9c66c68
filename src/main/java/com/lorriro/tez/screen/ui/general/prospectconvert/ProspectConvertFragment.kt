/*
 * Lets the user turn a prospect into a customer by pairing product divisions with parent SAP
 * customers and submitting those pairs. onCreate reads the prospect id and gets the view model.
 * onViewCreated then attaches an empty adapter, requests the data set, observes the results and
 * wires the listeners, in that order. The data set is a pair: its first part is the mutable list
 * of divisions offered in a dialog, and its second part is the list of customers. Each added row
 * removes its division from that first list, and the adapter's selection callback appends a
 * division back. The two selected-id fields carry dialog choices into each new row.
 */
package com.lorriro.tez.screen.ui.general.prospectconvert

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.lorriro.tez.R
import com.lorriro.tez.adapter.CreateSubDealerAdapter
import com.lorriro.tez.model.ProductDivisionItem
import com.lorriro.tez.model.ProspectConvertAsCustomer
import com.lorriro.tez.model.SubDealerProductDivisionItem
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.afterTextChanged
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezButton
import com.lorriro.tez.widget.TezTextInputEditText

class ProspectConvertFragment : TezFragment(), View.OnClickListener {

    /**
     * Read from the "customer_id" argument and passed as-is to both view model calls, so it is
     * null when the fragment has no arguments.
     */
    private var mProspectId: Int? = null
    private lateinit var viewModel: ProspectConvertViewModel
    private lateinit var createSubDealerAdapter: CreateSubDealerAdapter
    /**
     * Id of the division last picked in the dialog. It starts at 0, only the picker changes it,
     * and it is kept when the fields are cleared after an add.
     */
    private var mSelectedProductDivision: Int = 0
    /**
     * Id of the customer last picked in the distributor dialog, with the same 0 start and lifetime
     * as the division id.
     */
    private var mSelectedProductCustomer: Int = 0

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.prospect_convert_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter starts empty, and its items list is exactly what gets submitted.
        createSubDealerAdapter = CreateSubDealerAdapter(requireContext(), mutableListOf())
        view.findViewById<RecyclerView>(R.id.productDivisionList).adapter = createSubDealerAdapter
        fetchRemoteData()
        registerObservables()
        registerListeners()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getInt yields 0 when the bundle lacks the key, so a bundle without "customer_id" gives 0
        // rather than null.
        arguments?.let {
            mProspectId = it.getInt("customer_id")
        }
        // Created here so it exists before onViewCreated fetches and observes.
        viewModel = ViewModelProviders.of(this).get(ProspectConvertViewModel::class.java)
    }

    private fun fetchRemoteData() {
        // Also run from the look-up button, which repeats the whole request.
        startLookUp()
        viewModel.fetchProspectDataSet(mProspectId)
    }

    private fun registerListeners() {
        requireView().findViewById<TezTextInputEditText>(R.id.productDivision).setOnClickListener(this)
        requireView().findViewById<TezTextInputEditText>(R.id.parentSapCustomer).setOnClickListener(this)
        requireView().findViewById<TezButton>(R.id.lookUpButton).setOnClickListener(this)
        requireView().findViewById<TezButton>(R.id.actionAdd).setOnClickListener(this)
        requireView().findViewById<TezButton>(R.id.actionSubmit).setOnClickListener(this)
        // Re-checks the field on every text change so its error clears as soon as text appears.
        requireView().findViewById<TezTextInputEditText>(R.id.productDivision)
                .afterTextChanged {
                    instantInputValidation(it, requireView().findViewById(R.id.productDivisionWrapper))
                }
        requireView().findViewById<TezTextInputEditText>(R.id.parentSapCustomer)
                .afterTextChanged {
                    instantInputValidation(it, requireView().findViewById(R.id.parentSapCustomerWrapper))
                }
        createSubDealerAdapter.setOnItemSelectListener(object : CreateSubDealerAdapter.OnItemSelectListener {
            override fun onItemSelection(itemSelected: SubDealerProductDivisionItem) {
                // Put the division back into the selectable list
                viewModel.prospectDataSetResponse.value?.first?.add(ProductDivisionItem(itemSelected.productDivisionName, itemSelected.productDivision))
            }

        })
    }

    /**
     * Non-empty text clears only this field's error. Empty text reruns full validation, which
     * flags the first empty field, checking the division before the customer.
     */
    private fun instantInputValidation(inputField: String, textInputLayout: TextInputLayout) {
        if (!TextUtils.isEmpty(inputField)) {
            clearInputError(textInputLayout)
        } else {
            validateProductInfoInputs()
        }
    }

    private fun registerObservables() {
        // Arrival of the data set only ends the lookup state; the lists are read later, when a
        // dialog opens.
        viewModel.prospectDataSetResponse.observe(this, Observer { lookUpCompleted() })
        viewModel.prospectDataSetError.observe(this, Observer { showLookUpMessage(it.message, true) })
        // On success, shows the server message and closes the host activity.
        viewModel.convertPropectResponse.observe(this, Observer {
            hideLoading()
            activity?.toast(it.message)
            activity?.finish()
        })

        viewModel.covertProspectError.observe(this, Observer {
            hideLoading()
            showAlertMessage(it.message)
        })
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.productDivision -> showProductDivisionList()
            R.id.parentSapCustomer -> showDistributorList()
            // Submitting needs at least one added row.
            R.id.actionSubmit -> if (createSubDealerAdapter.items.isNotEmpty()) {
                convertAsCustomer()
            } else {
                activity?.toast(getString(R.string.label_select_distributor))
            }
            // A row counts as a duplicate only when both ids match; for example, division 3 with
            // customer 7 blocks a second 3/7 but allows 3/8.
            R.id.actionAdd -> if (validateProductInfoInputs()) {
                val item = getSubDealerDivisionItem()
                val matchingItem = createSubDealerAdapter.items.find { it.productDivision == item.productDivision && it.productSapCustomer == item.productSapCustomer }
                if (matchingItem == null) {
                    requireView().findViewById<TezTextInputEditText>(R.id.productDivision).setText(null)
                    requireView().findViewById<TezTextInputEditText>(R.id.parentSapCustomer).setText(null)
                    createSubDealerAdapter.addItem(item)
                    // Drops the chosen division from the dialog list so it cannot be offered
                    // again.
                    removeProductDivision()
                    // Posting defers the scroll until after the layout pass that includes the new
                    // row.
                    requireView().findViewById<ScrollView>(R.id.scroller).post {
                        requireView().findViewById<ScrollView>(R.id.scroller).fullScroll(ScrollView.FOCUS_DOWN)
                    }
                } else {
                    activity?.toast("${item.productDivisionName} already added with ${item.sapCustomerName}")
                }
            }
            R.id.lookUpButton -> fetchRemoteData()
        }
    }

    private fun convertAsCustomer() {
        showLoading()
        val prospect = ProspectConvertAsCustomer()
        // The adapter's list of items is assigned directly as the products to send.
        prospect.product = createSubDealerAdapter.items
        viewModel.convertCustomer(mProspectId, prospect)
    }

    private fun removeProductDivision() {
        viewModel.prospectDataSetResponse.value?.run {
            // Finds the first division whose id equals the last picked one. A result of -1 means
            // nothing is removed, as happens when the list has already changed.
            val findIndex = first.indexOfFirst {
                mSelectedProductDivision == it.divisionId
            }

            if (findIndex != -1) {
                first.removeAt(findIndex)
            }
        }

    }

    /**
     * Stops at the first empty field, so at most one error is shown per call, and returns true
     * only when both fields have text.
     */
    private fun validateProductInfoInputs(): Boolean {
        var isValid = false

        if (TextUtils.isEmpty(requireView().findViewById<TezTextInputEditText>(R.id.productDivision).text)) {
            showInputError(requireView().findViewById(R.id.productDivisionWrapper), R.string.error_required)
        } else if (TextUtils.isEmpty(requireView().findViewById<TezTextInputEditText>(R.id.parentSapCustomer).text)) {
            showInputError(requireView().findViewById(R.id.parentSapCustomerWrapper), R.string.error_required)
        } else {
            isValid = true
        }
        return isValid
    }

    private fun getSubDealerDivisionItem(): SubDealerProductDivisionItem {
        val productDivision = requireView().findViewById<TezTextInputEditText>(R.id.productDivision).text.toString()
        val selectedProductCustomer = requireView().findViewById<TezTextInputEditText>(R.id.parentSapCustomer).text.toString()
        // The names come from the field text, while the ids come from the last dialog picks.
        return SubDealerProductDivisionItem(productDivision, selectedProductCustomer, mSelectedProductDivision, mSelectedProductCustomer)
    }

    private fun showProductDivisionList() {
        // Returns silently until the data set has loaded.
        val listItems = viewModel.prospectDataSetResponse.value
                ?.first
                ?: return
        if (listItems.isEmpty()) {
            activity?.toast(getString(R.string.label_no_items))
            return
        }

        // The labels are built in list order, so the dialog's which index maps to the same entry
        // in listItems.
        val names = Array(listItems.size) { index -> listItems[index].divisionName }
        val builder = AlertDialog.Builder(requireContext())
        builder.setItems(names) { dialog, which ->
            requireView().findViewById<TezTextInputEditText>(R.id.productDivision).setText(names[which])
            // Storing the id lets removeProductDivision and the duplicate check work on ids rather
            // than names.
            mSelectedProductDivision = listItems[which].divisionId!!
        }

        builder.show()
    }

    private fun showDistributorList() {
        val listItems = viewModel.prospectDataSetResponse.value
                ?.second
                ?: return
        if (listItems.isEmpty()) {
            activity?.toast(getString(R.string.label_no_items))
            return
        }

        val names = Array(listItems.size) { index -> listItems[index].customerName }
        val builder = AlertDialog.Builder(requireContext())
        builder.setItems(names) { dialog, which ->
            requireView().findViewById<TezTextInputEditText>(R.id.parentSapCustomer).setText(names[which])
            // The customer id is kept here and used by getSubDealerDivisionItem when the row is
            // built.
            mSelectedProductCustomer = listItems[which].customerId
        }

        builder.show()
    }

    companion object {
        @JvmStatic
        fun newInstance(prospectId: Bundle): ProspectConvertFragment =
                ProspectConvertFragment().apply {
                    // The given bundle becomes the arguments unchanged, and onCreate looks for
                    // "customer_id" in it.
                    arguments = prospectId
                }
    }
}
