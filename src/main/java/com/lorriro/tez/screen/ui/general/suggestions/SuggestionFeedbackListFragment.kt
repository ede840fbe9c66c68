/*
 * Shows a feedback list fetched for the stored user in a RecyclerView, backed by
 * SuggestionFeedbackViewModel. When the view is created, it binds an empty FeedbackListAdapter,
 * subscribes to the view model's list and error LiveData, and requests a load. The lookUpButton
 * repeats that load. A non-empty result fills the adapter, while an empty result or an error shows
 * a message instead. onDestroy asks the view model to drop the observers tied to this fragment.
 */
package com.lorriro.tez.screen.ui.general.suggestions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.adapter.FeedbackListAdapter
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.model.Feedback
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.widget.TezButton

class SuggestionFeedbackListFragment : TezFragment(), View.OnClickListener {
    /**
     * Obtained in onCreate, so it already exists when onViewCreated registers observers and starts
     * the first load.
     */
    private lateinit var viewModel: SuggestionFeedbackViewModel
    /**
     * Starts with an empty list; each non-empty result replaces its contents through
     * updateDataSet.
     */
    private lateinit var feedbackListAdapter: FeedbackListAdapter

    companion object {
        fun newInstance() = SuggestionFeedbackListFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.order_meeting_list_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same instance and LiveData are reused if the view is
        // recreated.
        viewModel = ViewModelProviders.of(this).get(SuggestionFeedbackViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        feedbackListAdapter = FeedbackListAdapter(context!!, arrayListOf())
        requireView().findViewById<RecyclerView>(R.id.orderCustomerList).apply {
            adapter = feedbackListAdapter
        }
        registerObservables()
        // Every view creation issues a new request, even if the view model already holds a result.
        fetchRemoteData()
    }

    private fun fetchRemoteData() {
        viewModel.feedback()
    }

    private fun registerObservables() {
        requireView().findViewById<TezButton>(R.id.lookUpButton).setOnClickListener(this)
        // The fragment itself is the lifecycle owner, which is the same owner that onDestroy
        // passes to viewModel.onDestroy.
        viewModel.competitorResponse.observe(this, object : Observer<List<Feedback>> {
            override fun onChanged(feedbackList: List<Feedback>?) {
                // An empty list leaves the adapter untouched and shows label_no_items with false;
                // the error path below passes true for that flag.
                if (feedbackList!!.isNotEmpty()) {
                    lookUpCompleted()
                    feedbackListAdapter.updateDataSet(feedbackList)
                } else {
                    showLookUpMessage(getString(R.string.label_no_items), false)
                }
            }
        })
        viewModel.competitorError.observe(this, object : Observer<Error> {
            override fun onChanged(error: Error?) {
                showLookUpMessage(error!!.message, true)
            }
        })

    }

    /**
     * Only lookUpButton is wired to this listener, and a click re-runs the same request.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.lookUpButton -> {
                fetchRemoteData()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only detaches observers; disposing the request is left to the view model's onCleared.
        viewModel.onDestroy(this)
    }
}
