/*
 * Shows a business's installation listings in a list and, when one is tapped, fetches that
 * listing's service-request status and shows it in an alert. The view model is created in
 * onCreate, and the listings request is sent from onViewCreated. Four LiveData observers then turn
 * each response or error into UI updates, and each one hides the loader that its request showed.
 * The adapter and its tap listener are built only once the listings arrive.
 */
package com.lorriro.tez.screen.ui.isd.installation

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.adapter.InstallationDetailsAdapter
import com.lorriro.tez.model.isd.Listing
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.screen.ui.general.selectedproductcollection.SelectedProductCollectionViewModel
import com.lorriro.tez.util.AlertUtil

class InstallationDetailsFragment : TezFragment() {

    private lateinit var viewModel: SelectedProductCollectionViewModel
    private lateinit var selectedProductAdapter: InstallationDetailsAdapter


    companion object {
        @JvmStatic
        fun newInstance(bundle: Bundle?): InstallationDetailsFragment {
            val fragment = InstallationDetailsFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.installation_details_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.showLoading()
        // The value under business_id must be a non-null String, or the cast throws. Registering
        // observers just after sending the request still works because LiveData delivers its
        // latest value to an observer added later.
        viewModel.getInstallationDetails(getExtraData("business_id") as String)
        registerObservables()

    }

    private fun initListeners() {
        // Each tap shows the loader and requests the SR status of the tapped listing; the answer
        // comes back through installationSRStatusReponse.
        selectedProductAdapter.setItemSelectListener(object : InstallationDetailsAdapter.OnItemSelectListener {
            override fun onItemSelection(itemSelected: Listing) {
                showLoading()
                viewModel.getInstallationSRStatus(getSrCode(itemSelected.srCode))
            }
        })
    }

    // Strips spaces and drops the three-character prefix of the SR code
    private fun getSrCode(srCode: String): String {
        val afterRmvdSpace = srCode.replace(" ", "")
        // For example "SR 1234" becomes "SR1234" and then "234"; if fewer than three characters
        // remain after stripping, substring throws.
        return afterRmvdSpace.substring(3)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before onViewCreated, so viewModel is already set when the request and the
        // observers use it.
        viewModel = ViewModelProviders.of(this).get(SelectedProductCollectionViewModel::class.java)
    }

    private fun registerObservables() {
        // Every listings response builds a new adapter over the listing, which is cast to
        // MutableList, then rewires the RecyclerView and the tap listener. selectedProductAdapter
        // is assigned only here, so initListeners must run after it.
        viewModel.installationDetailsReponse.observe(viewLifecycleOwner, Observer { installationDetails ->

            selectedProductAdapter = InstallationDetailsAdapter(context!!, installationDetails.listing as MutableList<Listing>)

            requireView().findViewById<RecyclerView>(R.id.selectedPdtList).adapter = selectedProductAdapter
            requireView().findViewById<RecyclerView>(R.id.selectedPdtList).layoutManager = LinearLayoutManager(context)

            initListeners()

            this.hideLoading()
        })

        viewModel.installationDetailsError.observe(viewLifecycleOwner, Observer {
            this.hideLoading()
            this.showAlertMessage(it.message)
        })

        viewModel.installationSRStatusReponse.observe(viewLifecycleOwner, Observer {

            this.hideLoading()


            // The SR fields go one per line, and the product is passed along to AlertUtil; the OK
            // handler does nothing itself.
            AlertUtil(context!!).showAlert("SRNumber     : ${it.srNumber}"
                    + "\nModel              : ${it.model}"
                    + "\nCreated Date : ${it.createdDate}"
                    + "\nStatus             : ${it.status}"
                    + "\nSub status     : ${it.subStatus}"
                    + "\nClosed Date   : ${it.ssDateClosed}\n",
                    object : AlertUtil.PositiveButton(getString(R.string.common_ok)) {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                        }
                    }, null, true, it.product)
        })

        viewModel.installationSRStatusError.observe(viewLifecycleOwner, Observer {
            this.hideLoading()
            this.showAlertMessage(it.message)
        })
    }
}
