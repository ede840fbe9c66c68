/*
 * Shows the user's active beat plans in a RecyclerView, loading them through BeatPlanListViewModel
 * when the view is created, when the look-up button is clicked and when a result with request code
 * 100 arrives. Each load first calls startLookUp, then the view model posts either a list or an
 * error to LiveData that this fragment observes. A non-empty list replaces the adapter data, while
 * an empty list or an error is shown as a look-up message. Picking a plan opens BeatPlanActivity
 * with the plan's dates and id as extras.
 */
package com.lorriro.tez.screen.ui.general.beatplanlist

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.adapter.BeatPlanListAdapter
import com.lorriro.tez.model.BeatPlan
import com.lorriro.tez.screen.activity.general.BeatPlanActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.widget.TezButton

class BeatPlanListFragment : TezFragment(), View.OnClickListener {

    private lateinit var beatPlanListAdapter: BeatPlanListAdapter

    private lateinit var viewModel: BeatPlanListViewModel

    override fun onClick(view: View?) {
        // view!! throws if a null view is passed; only the look-up button triggers a reload, other
        // ids are ignored.
        when (view!!.id) {
            R.id.lookUpButton -> fetchRemoteData()

            else -> { }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        inflater.inflate(R.layout.beat_plan_list_fragment, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same view model and its LiveData outlive a recreated
        // view; it must exist before onViewCreated registers observers and fetches.
        viewModel = ViewModelProviders.of(this).get(BeatPlanListViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts empty; items arrive only through updateDataSet in the beatPlanResponse observer.
        beatPlanListAdapter = BeatPlanListAdapter(context!!, mutableListOf())
        view.findViewById<RecyclerView>(R.id.orderCustomerList).adapter = beatPlanListAdapter

        // The adapter must be assigned before these calls, because both the menu listener and the
        // response observer use it.
        registerClickListener()
        registerObservables()

        fetchRemoteData()
    }

    private fun registerClickListener() {
        beatPlanListAdapter.setOnMenuItemSelectListener(object : BeatPlanListAdapter.OnMenuItemSelectListener {
            override fun onItemSelection(itemSelected: BeatPlan) {
                BeatPlanActivity.start(
                    this@BeatPlanListFragment,
                    activity!!,
                    itemSelected.getExtras()
                )
            }
        })

        view!!.findViewById<TezButton>(R.id.lookUpButton).setOnClickListener(this)
    }

    private fun BeatPlan.getExtras(): Bundle {
        val bundle = Bundle()

        // Each !! throws NullPointerException when the plan lacks that field, so a selected plan
        // needs a start date, an end date and a plan id.
        bundle.putString("intent_extra_key_1", startDate!!)
        bundle.putString("intent_extra_key_2", endDate!!)
        bundle.putInt("intent_extra_data", planId!!)

        return bundle
    }

    private fun fetchRemoteData() {
        startLookUp()
        viewModel.getActiveBeatPlan()
    }

    private fun registerObservables() {
        // Bound to viewLifecycleOwner, so the observer stops when the view is destroyed and is
        // added again the next time onViewCreated runs.
        viewModel.beatPlanResponse.observe(viewLifecycleOwner, Observer<List<BeatPlan>> { list ->
            if (list.isNotEmpty()) {
                lookUpCompleted()
                beatPlanListAdapter.updateDataSet(list)
            } else {
                // An empty list leaves the adapter's current items in place and shows the
                // no-active-plan label instead.
                showLookUpMessage(getString(R.string.label_no_active_beat_plan))
            }
        })

        viewModel.beatPlanError.observe(viewLifecycleOwner, Observer<com.lorriro.tez.data.response.Error> { error ->
            showLookUpMessage(error.message, true)
        })
    }

    override fun onDestroy() {
        super.onDestroy()

        // Guard avoids UninitializedPropertyAccessException if the fragment is destroyed before
        // onCreate assigned the view model.
        if (::viewModel.isInitialized) {
            viewModel.onDestroy(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Reload the plans after returning from the beat plan screen
        if (requestCode == 100) {
            fetchRemoteData()
        }
    }

    companion object {

        fun newInstance(): BeatPlanListFragment {
            return BeatPlanListFragment()
        }
    }
}
