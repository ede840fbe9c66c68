/*
 * Shows a list of influencer customers, fetched through InfluencerListViewModel, in a
 * RecyclerView. The value that newInstance stores under "intent_extra_key_1" is read back through
 * getExtraData, converted to an Int and passed as the type on every fetch. A fetch runs when the
 * view is created and again whenever the look-up button is clicked. Results come back through the
 * view model's two LiveData fields: a non-empty list replaces the adapter's data, while an empty
 * list or an error shows a look-up message. Tapping an item opens AddInfluencerActivity with that
 * customer's details.
 */
package com.lorriro.tez.screen.ui.general.influencerlist

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.lorriro.tez.R
import com.lorriro.tez.adapter.InfluencerCustomerAdapter
import com.lorriro.tez.adapter.updateDataSet
import com.lorriro.tez.model.InfluencerCustomerItem
import com.lorriro.tez.screen.activity.general.AddInfluencerActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.widget.TezButton

class InfluencerListFragment : TezFragment(), View.OnClickListener {
    private lateinit var viewModel: InfluencerListViewModel
    private lateinit var influencerCustomerAdapter: InfluencerCustomerAdapter
    companion object {
        @JvmStatic
        fun newInstance(url: String?): InfluencerListFragment {
            val listFragment = InfluencerListFragment()
            val args = Bundle()
            args.putString("intent_extra_key_1", url)
            listFragment.setArguments(args)
            return listFragment
        }
    }



    override fun onClick(view: View?) {
        when(view!!.id) {
            R.id.lookUpButton -> {
                fetchRemoteData()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ):View
    {
        val view =
            inflater.inflate(R.layout.influencer_list_fragment,container,false)
        return view

    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(InfluencerListViewModel::class.java)


    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        // The adapter starts empty and must exist before registerListeners and the response
        // observer use it.
        influencerCustomerAdapter = InfluencerCustomerAdapter(context!!, ArrayList())
        val influencerList = requireView().findViewById<RecyclerView>(R.id.influencerList)
        influencerList.adapter = influencerCustomerAdapter

        // Fetching before the observers are attached still works, because the result is posted
        // later on the main thread and LiveData hands its latest value to an observer once it
        // becomes active.
        fetchRemoteData()
        registerListeners()
        registerObservables()

    }
    private fun fetchRemoteData() {
        // startLookUp is paired with lookUpCompleted or showLookUpMessage in the observers below.
        startLookUp()
        viewModel.getInfluencerCustomers(getExtraData("intent_extra_key_1").toString().toInt())
    }
    private fun registerListeners() {
        requireView().findViewById<TezButton>(R.id.lookUpButton).setOnClickListener(this)
        influencerCustomerAdapter.setOnItemSelectListener(object : InfluencerCustomerAdapter.OnItemSelectListener{
            override fun onItemSelection(itemSelected: InfluencerCustomerItem) {
                AddInfluencerActivity.start(activity!! as Activity,getExtras(itemSelected))

            }

        })
    }

    private fun getExtras(itemSelected: InfluencerCustomerItem): Bundle {
        val bundle = Bundle()
        bundle.putString("intent_extra_key_1", itemSelected.id)
        bundle.putString("customer_name", itemSelected.customerName)
        // City and state travel as one string, so city "A" and state "B" become "A, B".
        bundle.putString("intent_extra_key_2", itemSelected.city+ ", "+itemSelected.state)
        bundle.putString("action", "action_update")
        return bundle
    }

    private fun registerObservables() {
        // The observers are bound to the fragment itself rather than its view, which is why
        // onDestroy removes them through the view model.
        viewModel.influencerCustomersResponse.observe(this@InfluencerListFragment,
            Observer<List<InfluencerCustomerItem?>?> { customerList ->
                if (customerList!!.isNotEmpty()) {
                    lookUpCompleted()
                    influencerCustomerAdapter.updateDataSet(customerList)
                } else {
                    showLookUpMessage(getString(R.string.label_no_items), false)
                }
            })
        viewModel.influencerCustomersError.observe(this@InfluencerListFragment,
            Observer<com.lorriro.tez.data.response.Error> { error ->
                showLookUpMessage(
                    error.message,
                    true
                )
            })
    }

   override fun onDestroy() {
        super.onDestroy()
        // Both observers registered for this fragment are detached here, while the request itself
        // is disposed only in the view model's onCleared.
        viewModel.onDestroy(this)
    }
}
