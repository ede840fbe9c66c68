/*
 * Shows a searchable, paged list of customers in a RecyclerView, fed by DistributorViewModel. A
 * scroll listener asks for the next page near the end of the list. The search field restarts from
 * page zero after a 500 ms pause. Both paths call fetchRemoteData, and the results come back
 * through the view model's LiveData observers. mPage, mIsRequestOnWay and mIsPaginationCompleted
 * are shared by these paths, and the observers advance or reset them after each response.
 */
package com.lorriro.tez.screen.ui.general.distributor

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.adapter.DistributorAdapter
import com.lorriro.tez.adapter.customerSize
import com.lorriro.tez.model.CustomerItem
import com.lorriro.tez.screen.activity.general.CustomerDetailActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.afterTextChanged
import com.lorriro.tez.util.toast
import java.util.ArrayList
import kotlinx.android.synthetic.main.distributor_fragment.view.*

class DistributorFragment : TezFragment(), View.OnClickListener {

    private lateinit var viewModel: DistributorViewModel
    private lateinit var distributorAdapter: DistributorAdapter

    // Bound to the main looper so the delayed search tasks run on the UI thread, where they can
    // touch views.
    internal var handler = Handler(Looper.getMainLooper())
    // Holds the pending search task so the next text change can cancel it before it runs.
    internal var workRunnable: Runnable? = null

    // Page number sent with the next request; each response increments it, and a value of zero
    // makes the next response replace the list instead of appending to it.
    private var mPage : Int = 0//Page start from 0

    private var mTotalItemCount = 0

    private var mLastVisibleItem = 0

    // Starts true so scrolling cannot request a page before the first response arrives;
    // resetLoadMoreStatus clears it after either a success or an error.
    private var mIsRequestOnWay = true

    // Set once a page comes back smaller than COUNT_PER_PAGE, which stops further scroll-triggered
    // loads.
    private var mIsPaginationCompleted = false

    companion object {
        fun newInstance(): DistributorFragment {
            return DistributorFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.distributor_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(DistributorViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter starts empty; rows only ever arrive through the customerResponse observer.
        distributorAdapter = DistributorAdapter(requireContext(), ArrayList())
        requireView().distributorList.adapter = distributorAdapter

        registerListeners()

        registerObservables()

        setUpLoadMoreListener()

        // The initial load shows the look-up state and requests the page held in mPage.
        fetchRemoteData(true)

        requireView().addDistributor.hide()
    }

    private fun setUpLoadMoreListener() {
        val layoutManager  = requireView().distributorList.layoutManager as LinearLayoutManager

        requireView().distributorList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Triggers when the last row is visible; for example, with 10 rows and last
                // visible position 9, 10 <= 10, so the next page is fetched.
                mTotalItemCount = layoutManager.itemCount
                mLastVisibleItem = layoutManager.findLastVisibleItemPosition()
                if (!mIsRequestOnWay && !mIsPaginationCompleted
                    && mTotalItemCount <= mLastVisibleItem + 1) {

                    fetchRemoteData(false)
                    // The response is delivered later on the main thread, so setting the flag
                    // after dispatch still blocks duplicate loads until it arrives.
                    mIsRequestOnWay = true

                    startOrQuitContentLoadingIndicator(true)
                }
            }
        })
    }

    private fun startOrQuitContentLoadingIndicator(start: Boolean){
        // The footer indicator is toggled only when rows exist, so an empty list never shows a
        // lone loading row.
        if (distributorAdapter.customerSize != 0)
            distributorAdapter.setIsLoadingAdded(start)
    }

    private fun registerObservables() {
        viewModel.customerResponse.observe(viewLifecycleOwner, Observer <List<CustomerItem>>{
            // Page zero means a first load or a new search, so the old rows are dropped before the
            // new ones are added.
            if (mPage == 0){
                distributorAdapter.clear()
            }
            mPage ++

            mIsPaginationCompleted = it.size < DistributorViewModel.COUNT_PER_PAGE

            resetLoadMoreStatus()

            distributorAdapter.addDealers(it)

            // Checks the adapter's total size rather than this page's size, so an empty later page
            // does not show the no-items message.
            if (distributorAdapter.customerSize == 0){
                showLookUpMessage(getString(R.string.label_no_items), false)
            } else {
                lookUpCompleted()
            }
        })

        viewModel.customerError.observe(viewLifecycleOwner, Observer {

            resetLoadMoreStatus()

            // An error on the first page replaces the list area with a message, while errors on
            // later pages keep the loaded rows and only toast.
            if (mPage == 0) {
                showLookUpMessage(it.message, true)
            } else {
                activity?.toast(it.message)
            }
        })
    }

    private fun resetLoadMoreStatus(){
        startOrQuitContentLoadingIndicator(false)
        requireView().searchProgress.visibility = View.GONE

        mIsRequestOnWay = false
    }

    internal fun fetchRemoteData(init: Boolean){
        if (init) {
            startLookUp()
        }

        // The type is always 1 from this screen; the search text is read at call time, and mPage
        // selects the page.
        viewModel.getCustomerList(1,
            requireView().searchField.text.toString(), mPage)
    }

    private fun registerListeners() {
        requireView().addDistributor.hide()

        distributorAdapter.setOnItemSelectListener(object : DistributorAdapter.OnItemSelectListener{
            override fun onItemSelection(itemSelected: CustomerItem) {
                CustomerDetailActivity.start(activity!!, getExtras(itemSelected))
            }

        })

        requireView().searchField.afterTextChanged {
            // Cancels the previous pending search, so only the last change within a 500 ms window
            // sends a request.
            if (workRunnable != null) {
                handler.removeCallbacks(workRunnable!!)
            }
            workRunnable = Runnable {
                // Resetting the page to zero makes the response observer clear the old results.
                mPage = 0
                requireView().searchProgress.visibility = View.VISIBLE
                fetchRemoteData(false)
            }
            handler.postDelayed(workRunnable!!, 500 /*delay*/)
        }
    }

    // Builds the extras for CustomerDetailActivity; for a city "A" and district "B", the second
    // key holds "A, B".
    private fun getExtras(itemSelected: CustomerItem): Bundle {
        val extras = Bundle()
        extras.putInt("customer_id", itemSelected.customerId)
        extras.putString("action", "ACTION_VIEW_DEALER")
        extras.putString("intent_extra_key_1", itemSelected.customerName)
        extras.putString("intent_extra_key_2", "${itemSelected.city}, ${itemSelected.district}")
        return extras
    }

    override fun onClick(view: View){
        when(view.id){
            // Retry shows the look-up state again and requests the page currently in mPage.
            R.id.retry -> fetchRemoteData(true)
        }
    }

    override fun onDestroyView() {
        // Drops any pending search so it cannot call requireView after the view is gone, which
        // would throw.
        workRunnable?.let { handler.removeCallbacks(it) }
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Detaches this fragment's observers from the view model's LiveData.
        viewModel.onDestroy(this)
    }
}
