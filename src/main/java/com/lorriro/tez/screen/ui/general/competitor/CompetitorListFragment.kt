/*
 * Shows the competitor list in a RecyclerView and lets the user reload it with a look-up button.
 * The view model is created in onCreate. The adapter and observers are set up in onViewCreated
 * before the first fetch, so the first results reach an adapter that is already attached. A
 * non-empty result goes to the adapter. An empty list or an error goes to showLookUpMessage, and
 * the error flag is true only for failures. onDestroy passes the fragment to the view model's
 * onDestroy.
 */
package com.lorriro.tez.screen.ui.general.competitor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.adapter.CompetitorListAdapter
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.model.CompetitorList
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.widget.TezButton

class CompetitorListFragment : TezFragment(), View.OnClickListener {

    companion object {
        fun newInstance() = CompetitorListFragment()
    }

    private lateinit var viewModel: CompetitorListViewModel
    private lateinit var competitorListAdapter: CompetitorListAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout supplies the orderCustomerList and lookUpButton ids looked up below.
        return inflater.inflate(R.layout.order_meeting_list_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping to the fragment lets the view model and its LiveData outlive configuration
        // changes.
        viewModel = ViewModelProviders.of(this).get(CompetitorListViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter starts empty and gets its rows later through updateDataSet; getContext()!!
        // throws if the fragment is detached.
        competitorListAdapter =
            CompetitorListAdapter(getContext()!!, ArrayList<CompetitorList>())
        (requireView().findViewById<RecyclerView>(R.id.orderCustomerList)).adapter =
            competitorListAdapter

        // Observers are registered before the fetch starts, so its result cannot be missed.
        registerObservables()

        fetchRemoteData()
    }

    private fun fetchRemoteData() {
        viewModel.competitor()
    }

    private fun registerObservables() {
        requireView().findViewById<TezButton>(R.id.lookUpButton).setOnClickListener(this)

        viewModel.competitorResponse
            .observe(viewLifecycleOwner, Observer<List<CompetitorList>> { tableItems ->
                if (tableItems.isNotEmpty()) {
                    lookUpCompleted()
                    competitorListAdapter.updateDataSet(tableItems)
                } else {
                    // With an empty list the adapter is not updated, so any rows from an earlier
                    // look-up stay in it.
                    showLookUpMessage(getString(R.string.label_no_items), false)
                }
            })

        viewModel.competitorError.observe(
            viewLifecycleOwner, Observer<Error> {
                // Passing true marks this message as a failure, unlike the no-items message.
                showLookUpMessage(it.message, true)
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy(this)
    }

    override fun onClick(view: View?) {
        // view!! holds because this listener is set only on lookUpButton.
        when (view!!.id) {
            R.id.lookUpButton -> {
                // Each click starts a new request and replaces the stored subscription.
                fetchRemoteData()
            }
        }
    }

}
