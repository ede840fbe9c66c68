/*
 * Shows a list of influencer items loaded through InfluencerViewModel and sends taps on to other
 * screens. onCreate gets the view model. onViewCreated then attaches an empty adapter, starts a
 * fetch, wires the click listeners and subscribes to the view model's response and error LiveData,
 * in that order, because registerListeners needs the adapter to exist. A non-empty list ends the
 * lookup state and replaces the adapter's data, while an empty list or an error shows a message
 * instead. The look-up button runs the fetch again, the floating button opens
 * AddInfluencerActivity, and choosing an item opens InfluencerListActivity with that item's type
 * and id.
 */
package com.lorriro.tez.screen.ui.general.influencer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.lorriro.tez.R
import com.lorriro.tez.adapter.InfluencerAdapter
import com.lorriro.tez.adapter.updateDataSet
import com.lorriro.tez.model.InfluencerItem
import com.lorriro.tez.screen.activity.general.AddInfluencerActivity
import com.lorriro.tez.screen.activity.general.InfluencerListActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.widget.TezButton

class InfluencerFragment : TezFragment(), View.OnClickListener, InfluencerAdapter.OnItemSelectListener {

    private lateinit var influencerTypeAdapter: InfluencerAdapter
    private lateinit var viewModel: InfluencerViewModel

    companion object {
        fun newInstance() = InfluencerFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.influencer_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = context!!

        // Starts empty so the RecyclerView can be attached before any response arrives, and the
        // response observer fills it later.
        influencerTypeAdapter = InfluencerAdapter(context, ArrayList()) // Init empty.
        requireView().findViewById<RecyclerView>(R.id.influencerList).run {
            adapter = influencerTypeAdapter
        }

        fetchRemoteData()
        registerListeners()
        registerObservables()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here rather than in onViewCreated so that viewModel is set before
        // fetchRemoteData uses it, and it is scoped to this fragment.
        viewModel = ViewModelProviders.of(this).get(InfluencerViewModel::class.java)
    }

    private fun fetchRemoteData() {
        startLookUp()
        viewModel.getInfluencer()
    }

    private fun registerListeners() {
        requireView().findViewById<FloatingActionButton>(R.id.addInfluencer).apply {
            setOnClickListener(this@InfluencerFragment)
        }

        requireView().findViewById<TezButton>(R.id.lookUpButton).apply {
            setOnClickListener(this@InfluencerFragment)
        }

        influencerTypeAdapter.run {
            setOnItemSelectListener(this@InfluencerFragment)
        }
    }

    private fun registerObservables() {
        // The fragment itself, not its view, is the lifecycle owner here, so onDestroy asks the
        // view model to remove both observers.
        viewModel.influencerResponse.observe(this, Observer { influencerList ->
            if (influencerList.isNotEmpty()) {
                lookUpCompleted()

                influencerTypeAdapter.updateDataSet(influencerList)

            } else {
                // The list already in the adapter is left unchanged, and false is passed here
                // where the error path passes true.
                showLookUpMessage(getString(R.string.label_no_items), false)
            }
        })

        viewModel.influencerError.observe(this, Observer { error ->
            showLookUpMessage(error.message, true)
        })
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.addInfluencer -> {
                AddInfluencerActivity.start(activity!!, getExtras())
            }

            R.id.lookUpButton -> fetchRemoteData()
        }
    }

    private fun getExtras(): Bundle {
        return Bundle().apply {
            putString("action", "action_edit")
        }
    }

    override fun onItemSelection(itemSelected: InfluencerItem) {
        InfluencerListActivity.start(activity!!, getExtras(itemSelected))
    }

    private fun getExtras(itemSelected: InfluencerItem): Bundle {
        return Bundle().apply {
            putString("intent_extra_key_1", itemSelected.influencerType)
            putString("intent_extra_key_2", itemSelected.id)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the observers added in registerObservables, which were bound to this fragment.
        viewModel.onDestroy(this)
    }
}
