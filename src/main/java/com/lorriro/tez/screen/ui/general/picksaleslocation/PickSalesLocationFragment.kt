/*
 * Lets the user search sales locations, pick them from the results, or add one through the Places
 * autocomplete screen, and hands the chosen list back to the host activity. onCreate reads any
 * preselected list and creates the view model, and onViewCreated wires both adapters, listeners
 * and observers before the first lookup. Search text changes are debounced on a main-thread
 * handler, and results arrive through the view model's LiveData into the results adapter. Picks
 * from either source go through one de-duplicating add, and onActionPerformed returns the
 * selection only when it is non-empty.
 */
package com.lorriro.tez.screen.ui.general.picksaleslocation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.lorriro.tez.R
import com.lorriro.tez.adapter.PickSalesLocationAdapter
import com.lorriro.tez.adapter.SelectedSalesLocationAdapter
import com.lorriro.tez.model.LocationItem
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.afterTextChanged
import com.lorriro.tez.util.toast
import kotlinx.android.synthetic.main.pick_sales_location_fragment.view.*

class PickSalesLocationFragment : TezFragment() {

    companion object {

        @JvmStatic
        fun newInstance(bundle: Bundle? = null): PickSalesLocationFragment {
            // The caller's bundle is nested under "intent_extra_data", which onCreate reads back
            // to find the preselected list under "intent_extra_key_1".
            return PickSalesLocationFragment().apply {
                arguments = Bundle().apply {
                    putBundle("intent_extra_data", bundle)
                }
            }
        }

    }

    // Holds the pending debounced lookup so that the next keystroke or onDestroyView can cancel
    // it.
    var workRunnable: Runnable? = null
    // Uses the main looper, so the delayed runnable may touch views directly.
    var handler = Handler(Looper.getMainLooper())

    private lateinit var viewModel: PickSalesLocationViewModel

    private lateinit var pickSalesLocationAdapter: PickSalesLocationAdapter
    private lateinit var selectedSalesLocationAdapter: SelectedSalesLocationAdapter

    // Starts empty and is replaced in onCreate when a preselected list was passed, so it must be
    // set before onViewCreated builds the selected adapter.
    private var selectedProducts: List<LocationItem> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.pick_sales_location_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        pickSalesLocationAdapter = PickSalesLocationAdapter(context!!, ArrayList())
        selectedSalesLocationAdapter =
            SelectedSalesLocationAdapter(context!!, selectedProducts)
        requireView().locationList.adapter = pickSalesLocationAdapter
        requireView().locationSelectedList.adapter = selectedSalesLocationAdapter

        registerListeners()
        registerObservables()

        // The first lookup uses whatever text the search field holds, normally none.
        fetchRemoteData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a nested bundle, the selection stays the empty list.
        arguments?.let { arg ->
            if (arg.getBundle("intent_extra_data") != null) {
                val bundle = arg.getBundle("intent_extra_data")
                selectedProducts =
                    bundle!!.getParcelableArrayList<LocationItem>("intent_extra_key_1")!!
            }
        }
        // The view model is scoped to this fragment, so its LiveData outlives view recreation but
        // not the fragment.
        viewModel = ViewModelProviders.of(this).get(PickSalesLocationViewModel::class.java)
    }

    private fun registerListeners() {
        requireView().lookUpButton.setOnClickListener {
            fetchRemoteData()
        }
        requireView().addNewPlace.setOnClickListener {
            pickNewPlace()
        }
        pickSalesLocationAdapter.setOnItemSelectListener(object :
            PickSalesLocationAdapter.OnItemSelectListener {
            override fun onItemSelection(itemSelected: LocationItem) {
                addSelectedLocationItem(itemSelected)
            }
        })
        // Debounce search input: only look up once typing pauses for 500 ms
        requireView().searchField.afterTextChanged {
            // Each keystroke cancels the previous pending lookup. For example, typing "a" then "b"
            // 200 ms apart leaves only one lookup, fired 500 ms after "b".
            if (workRunnable != null) handler.removeCallbacks(workRunnable!!)
            workRunnable = Runnable {
                requireView().searchProgress.visibility = View.VISIBLE
                // Passes false so startLookUp is skipped, and the inline search progress shown
                // above is used instead.
                fetchRemoteData(false)
            }
            handler.postDelayed(workRunnable!!, 500)
        }
    }

    // Writes the selection under the same key that onCreate reads, so the caller can pass it back
    // in later.
    private fun sendResult() {
        val intent = Intent()
        intent.putExtra(
            "intent_extra_key_1",
            ArrayList<LocationItem>(selectedSalesLocationAdapter.getSelectedItems())
        )
        activity?.setResult(Activity.RESULT_OK, intent)
        activity?.finish()
    }

    // Button presses and the first load use the default true; debounced typing passes false.
    fun fetchRemoteData(initialRequest: Boolean = true) {
        if (initialRequest) startLookUp()
        // Sends null when the field's text is null.
        viewModel.getSalesLocations(requireView().searchField.text?.toString())
    }

    private fun registerObservables() {
        viewModel.salesLocationResponse.observe(this, Observer { response ->
            requireView().searchProgress.visibility = View.GONE
            // A non-empty response replaces the list and clears the info text. An empty one clears
            // the list and shows the no-location message, and only the non-empty branch calls
            // lookUpCompleted.
            if (response.isNotEmpty()) {
                lookUpCompleted()
                pickSalesLocationAdapter.updateDataSet(response)
                requireView().locationTextMessage.text = null
            } else {
                pickSalesLocationAdapter.clear()
                requireView().locationTextMessage.text =
                    getString(R.string.info_no_sales_location)
            }
        })

        // Errors are shown through showLookUpMessage with its flag set to true, and the current
        // list is left as it is.
        viewModel.salesLocationError.observe(this, Observer { error ->
            showLookUpMessage(error.message, true)
        })
    }

    override fun onDestroyView() {
        // Cancels a pending lookup so it cannot call requireView after the view is gone.
        workRunnable?.let { handler.removeCallbacks(it) }
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy(this)
    }

    private fun pickNewPlace() {

        // Initializes Places at most once per process, on first use.
        if (!Places.isInitialized()) {
            Places.initialize(context!!, getString(R.string.google_service_api_key))
        }

        // Set the fields to specify which types of place data to
        // return after the user has made a selection.
        val fields = listOf(Place.Field.ID, Place.Field.NAME)

        // Start the autocomplete intent.
        val intent =
            Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields)
                .setCountry("IN")
                .build(context!!)

        // Request code 100 is matched in onActivityResult.
        startActivityForResult(intent, 100)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                val place = Autocomplete.getPlaceFromIntent(data!!)
                // The place ID becomes the locationId, which is what the duplicate check compares.
                addSelectedLocationItem(LocationItem(place.name, place.id))
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                val status = Autocomplete.getStatusFromIntent(data!!)
                // Falls back to a generic message when the status has none; any other result code,
                // such as a cancel, is ignored.
                showAlertMessage(status.statusMessage ?: getString(R.string.something_went_wrong))
            }
        }
    }

    private fun addSelectedLocationItem(locationItem: LocationItem) {
        // Duplicates are detected by locationId only, so the same place with a different name
        // still counts as already added.
        val duplicate =
            selectedSalesLocationAdapter.getSelectedItems().indexOfFirst {
                locationItem.locationId == it.locationId
            }
        if (duplicate != -1) {
            // On a duplicate, the list scrolls to the existing entry and a toast names the
            // location, without adding anything.
            scrollSelectedLocationList(duplicate)
            activity?.toast(
                getString(
                    R.string.info_already_added,
                    locationItem.locationName
                )
            )
        } else {
            selectedSalesLocationAdapter.addItem(locationItem)
            // New items are appended, so the last position (itemCount - 1) is the item just added.
            scrollSelectedLocationList(selectedSalesLocationAdapter.itemCount - 1)
        }
    }

    private fun scrollSelectedLocationList(position: Int) {
        requireView().locationSelectedList.layoutManager?.scrollToPosition(position)
    }

    // Public so the host can trigger it; with zero selections it only shows a toast and stays
    // open.
    fun onActionPerformed() {
        if (selectedSalesLocationAdapter.getSelectedItems().size > 0) {
            sendResult()
        } else {
            activity?.toast(getString(R.string.info_choose_location))
        }
    }

}
