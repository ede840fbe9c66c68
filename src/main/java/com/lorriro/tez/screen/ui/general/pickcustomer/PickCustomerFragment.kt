/*
 * Shows a searchable, paged list of customers, prospects or influencers, chosen by a radio group,
 * and sends a tapped item to the right place. In pick mode the item goes back to the calling
 * activity as a result; otherwise it opens a detail or meeting screen. fetchRemoteData attaches
 * the adapter for the checked button and asks one of two view models for page mPage. The observers
 * in registerObservables clear the adapter on page 0, append each page and advance mPage. Radio
 * changes and the debounced search reset mPage, and the scroll listener reads mIsRequestOnWay and
 * mIsPaginationCompleted to decide when to request the next page.
 */
package com.lorriro.tez.screen.ui.general.pickcustomer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lorriro.tez.R
import com.lorriro.tez.adapter.PickCustomerAdapter
import com.lorriro.tez.adapter.PickInfluencerAdapter
import com.lorriro.tez.adapter.ProspectAdapter
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.model.CustomerItem
import com.lorriro.tez.model.InfluencerCustomerItem
import com.lorriro.tez.model.ProspectBusinessItem
import com.lorriro.tez.screen.activity.general.CustomerDetailActivity
import com.lorriro.tez.screen.activity.general.NewMeetingActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.screen.ui.general.prospectbusiness.ProspectBusinessViewModel
import com.lorriro.tez.util.afterTextChanged
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezButton
import com.lorriro.tez.widget.TezEditText

class PickCustomerFragment : TezFragment() {

    private lateinit var viewModel: PickCustomerViewModel
    private lateinit var businessViewModel: ProspectBusinessViewModel
    private lateinit var customerAdapter: PickCustomerAdapter
    private lateinit var influencerAdapter: PickInfluencerAdapter
    private lateinit var prospectAdapter: ProspectAdapter
    /**
     * Action string passed to newInstance; compared with "action_pick_customer" to hide two radio
     * buttons and to choose between returning a result and opening a detail screen.
     */
    private lateinit var mActionActive: String
    /**
     * Pending debounced search task, kept so a newer keystroke or onDestroyView can cancel it.
     */
    var workRunnable: Runnable? = null
    var handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Starts true so the scroll listener cannot request more before a first response; set true on
     * each request and false again in resetSearchLoadMoreStatus.
     */
    private var mIsRequestOnWay = true
    /**
     * Next page to request; 0 means the next response replaces the adapter contents instead of
     * appending. It only advances on a successful response.
     */
    private var mPage: Int = 0
    /**
     * Customer type sent with getCustomers: 1 when rbDealer is checked, 2 for any other button.
     */
    private var mType: Int = 1
    private var mLastVisibleItem: Int = 0
    private var mTotalItemCount: Int = 0
    /**
     * Set when a page comes back with fewer than 10 items, which stops the scroll listener from
     * requesting more.
     */
    private var mIsPaginationCompleted = false

    companion object {
        @JvmStatic
        fun newInstance(action: String?) =
            PickCustomerFragment().apply {
                arguments = Bundle().apply {
                    // The same key is read back in onCreate, so the fragment must be built through
                    // newInstance for mActionActive to be initialised.
                    putString("intent_extra_key_1", action)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mActionActive = it.getString("intent_extra_key_1", null)
        }
        // Both view models are scoped to this fragment, so they are shared by all the requests and
        // observers below.
        viewModel = ViewModelProviders.of(this).get(PickCustomerViewModel::class.java)
        businessViewModel = ViewModelProviders.of(this).get(ProspectBusinessViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.pick_customer_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All three adapters start empty and the customer adapter is attached first;
        // fetchRemoteData swaps the attached adapter when the radio selection changes.
        customerAdapter = PickCustomerAdapter(context!!, mutableListOf())
        prospectAdapter = ProspectAdapter(context!!, mutableListOf(), false)
        influencerAdapter = PickInfluencerAdapter(context!!, mutableListOf())
        requireView().findViewById<RecyclerView>(R.id.customerList).adapter = customerAdapter
        registerListeners()
        registerObservables()
        // Casts the list's layout manager to LinearLayoutManager, so the layout must supply one.
        setUpLoadMoreListener()
        prepareUIByAction()
        // The first load always asks for rbDealer data at page 0, whatever button the layout has
        // checked.
        fetchRemoteData(R.id.rbDealer, true)
    }

    private fun prepareUIByAction() {
        // In pick mode only the customer buttons remain, so prospects and influencers cannot be
        // chosen.
        if (mActionActive == "action_pick_customer") {
            requireView().findViewById<RadioGroup>(R.id.radioGroup)
                .removeView(requireView().findViewById<AppCompatRadioButton>(R.id.rbProspects))
            requireView().findViewById<RadioGroup>(R.id.radioGroup)
                .removeView(requireView().findViewById<AppCompatRadioButton>(R.id.rbInfluencer))
        }
    }

    /**
     * init is true for radio changes and the look-up button, which call startLookUp; the debounced
     * search and the scroll listener pass false so the current list stays visible.
     */
    private fun fetchRemoteData(checkedButtonId: Int, init: Boolean) {
        if (init) {
            startLookUp()
        }

        // The else branch covers rbDealer, every other remaining button and -1, the id RadioGroup
        // reports when nothing is checked, which gives mType 2.
        when (checkedButtonId) {
            R.id.rbProspects -> {
                requireView().findViewById<RecyclerView>(R.id.customerList).adapter =
                    prospectAdapter
                // Blocks the scroll listener until an observer calls resetSearchLoadMoreStatus.
                mIsRequestOnWay = true
                businessViewModel.getProspects(
                    mPage,
                    null,
                    requireView().findViewById<TezEditText>(R.id.searchField).text.toString()
                )
            }
            R.id.rbInfluencer -> {
                requireView().findViewById<RecyclerView>(R.id.customerList).adapter =
                    influencerAdapter
                mIsRequestOnWay = true
                viewModel.getInfluencers(
                    mPage,
                    requireView().findViewById<TezEditText>(R.id.searchField).text.toString()
                )
            }
            else -> {
                requireView().findViewById<RecyclerView>(R.id.customerList).adapter =
                    customerAdapter
                mType = if (checkedButtonId == R.id.rbDealer) 1 else 2
                mIsRequestOnWay = true
                viewModel.getCustomers(
                    mPage,
                    requireView().findViewById<TezEditText>(R.id.searchField).text.toString(),
                    mType
                )
            }
        }
    }

    private fun registerListeners() {
        requireView().findViewById<RadioGroup>(R.id.radioGroup)
            .setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                    // Resets paging so the first response for the new tab clears the previous
                    // tab's items.
                    mPage = 0
                    fetchRemoteData(checkedId, true)
                }
            })
        requireView().findViewById<TezButton>(R.id.lookUpButton)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    fetchRemoteData(
                        requireView().findViewById<RadioGroup>(R.id.radioGroup)
                            .checkedRadioButtonId, true
                    )
                }
            })
        customerAdapter.setOnItemSelectListener(object :
            PickCustomerAdapter.OnItemSelectListener {
            override fun onItemSelection(itemSelected: CustomerItem) {
                onCustomerSelected(getExtras(itemSelected))
            }
        })
        // Only a click on a prospect leads anywhere; onItemSelection is left empty.
        prospectAdapter.setOnItemSelectListener(object : ProspectAdapter.OnItemSelectListener {
            override fun onItemClick(itemSelected: ProspectBusinessItem) {
                onCustomerSelected(getExtras(itemSelected))
            }

            override fun onItemSelection(itemSelected: ProspectBusinessItem) {

            }
        })

        influencerAdapter.setOnItemSelectListener(object : PickInfluencerAdapter.OnItemSelectListener {
                override fun onItemSelection(itemSelected: InfluencerCustomerItem) {
                   // Influencer taps always open NewMeetingActivity, whatever mActionActive is.
                   NewMeetingActivity.start(activity!!, getExtras(itemSelected))
                }
            })

        // debounce search input: restart the lookup 500 ms after the last change
        requireView().findViewById<TezEditText>(R.id.searchField).afterTextChanged {
            // Cancelling the previous task means only the last change within 500 ms triggers a
            // request. For example, keys typed at 0 ms and 300 ms give one fetch at 800 ms.
            workRunnable?.let { handler.removeCallbacks(it) }
            workRunnable = object : Runnable {
                override fun run() {
                    // A new search term restarts from page 0 so results replace the old list.
                    mPage = 0
                    // loading indicator
                    requireView().findViewById<ContentLoadingProgressBar>(R.id.searchProgress).visibility = View.VISIBLE
                    fetchRemoteData(
                        requireView().findViewById<RadioGroup>(R.id.radioGroup)
                            .checkedRadioButtonId, false
                    )
                }
            }
            handler.postDelayed(workRunnable!!, 500)
        }
    }

    private fun onCustomerSelected(bundle: Bundle) {
        // In pick mode the bundle is returned under "intent_extra_data" with RESULT_OK and the
        // host activity finishes; otherwise a customer detail screen opens with the same bundle.
        if (mActionActive == "action_pick_customer") {
            val intent = Intent()
            intent.putExtra("intent_extra_data", bundle)
            activity?.setResult(Activity.RESULT_OK, intent)
            activity?.finish()
        } else {
            CustomerDetailActivity.start(
                activity!!,
                bundle
            )
        }
    }

    private fun registerObservables() {
        viewModel.customerResponse.observe(this, object : Observer<List<CustomerItem>> {
            override fun onChanged(list: List<CustomerItem>) {
                // mPage is checked before it is incremented, so only the first page of a lookup
                // clears old rows.
                if (mPage == 0) {
                    customerAdapter.clear()
                }
                mPage++
                mIsPaginationCompleted = list.size < 10
                // Runs before the new items are appended, so any loading footer shown by the
                // scroll listener is removed first.
                resetSearchLoadMoreStatus()
                customerAdapter.addCustomers(list)
                // The adapter can only be empty here when page 0 returned no items, which shows
                // the no-items message.
                if (customerAdapter.getCustomerSize() == 0) {
                    showLookUpMessage(getString(R.string.label_no_items), false)
                } else {
                    lookUpCompleted()
                }
            }
        })

        viewModel.customerError.observe(this, object : Observer<Error> {
            override fun onChanged(e: Error) {
                resetSearchLoadMoreStatus()
                // A failure on the first page replaces the list with the message. Later pages only
                // show a toast, keeping the loaded rows, and because mPage did not advance the
                // next scroll retries the same page.
                if (mPage == 0) {
                    showLookUpMessage(e.message, true)
                } else {
                    activity?.toast(e.message)
                }
            }
        })
        businessViewModel.prospectResponse.observe(this, object : Observer<List<ProspectBusinessItem>> {
            override fun onChanged(prospectList: List<ProspectBusinessItem>) {
                // Same paging pattern as the customer observer, applied to prospects.
                if (mPage == 0) prospectAdapter.clear()
                mPage++
                mIsPaginationCompleted = prospectList.size < 10
                resetSearchLoadMoreStatus()
                prospectAdapter.addProspects(prospectList)
                if (prospectAdapter.getProspectSize() == 0) {
                    showLookUpMessage(getString(R.string.label_no_items), false)
                } else {
                    lookUpCompleted()
                }
            }
        })

        businessViewModel.prospectError.observe(this, object : Observer<Error> {
            override fun onChanged(e: Error) {
                resetSearchLoadMoreStatus()
                if (mPage == 0) showLookUpMessage(e.message, true) else activity?.toast(e.message)
            }
        })

        // Same paging pattern for influencers; no error observer is registered for them here.
        viewModel.influencerResponse.observe(this, object : Observer<List<InfluencerCustomerItem>> {
            override fun onChanged(list: List<InfluencerCustomerItem>) {
                if (mPage == 0) influencerAdapter.clear()
                mPage++
                mIsPaginationCompleted = list.size < 10
                resetSearchLoadMoreStatus()
                influencerAdapter.addCustomers(list)
                if (influencerAdapter.getInfluencerSize() == 0) {
                    showLookUpMessage(getString(R.string.label_no_items), false)
                } else {
                    lookUpCompleted()
                }
            }
        })
    }

    /**
     * Hides both the list footer and the search spinner, and reopens the scroll listener for the
     * next page.
     */
    private fun resetSearchLoadMoreStatus() {
        startOrQuitContentLoadingIndicator(false)
        requireView().findViewById<ContentLoadingProgressBar>(R.id.searchProgress).visibility = View.GONE
        mIsRequestOnWay = false
    }

    /**
     * Builds the bundle shared by both exits of onCustomerSelected. "action" comes from the radio
     * button checked at tap time, and the location text is "city, district".
     */
    private fun getExtras(itemSelected: CustomerItem): Bundle {
        val bundle = Bundle()
        bundle.putString("action", getCustomerType())
        bundle.putString(
            "action_source",
            mActionActive
        )
        bundle.putInt(
            "customer_id", itemSelected.customerId
        )
        bundle.putString(
            "intent_extra_key_1",
            itemSelected.customerName
        )
        bundle.putString(
            "intent_extra_key_2",
            itemSelected.city + ", " + itemSelected.district
        )
        return bundle
    }

    private fun getExtras(itemSelected: ProspectBusinessItem): Bundle {
        val bundle = Bundle()
        bundle.putString("action", "ACTION_VIEW_PROSPECT")
        bundle.putString("action_source", mActionActive)
        // Prospects reuse the "customer_id" key, so receivers read one key for all three item
        // kinds.
        bundle.putInt("customer_id", itemSelected.prospectId.toInt())
        bundle.putString("intent_extra_key_1", itemSelected.name)
        bundle.putString("intent_extra_key_2", itemSelected.city + ", " + itemSelected.state)
        return bundle
    }

    private fun getExtras(itemSelected: InfluencerCustomerItem): Bundle {
        val bundle = Bundle()
        bundle.putString("action", "ACTION_VIEW_INFLUENCER")
        bundle.putString("action_source", mActionActive)
        // Requires a non-null id; the !! throws if the item has none.
        bundle.putInt("customer_id", itemSelected.id?.toInt()!!)
        bundle.putString("intent_extra_key_1", itemSelected.customerName)
        bundle.putString("intent_extra_key_2", itemSelected.city + ", " + itemSelected.state)
        return bundle
    }

    private fun getCustomerType(): String {
        // Any checked button other than rbDealer maps to the sub-dealer action.
        return if (requireView().findViewById<RadioGroup>(R.id.radioGroup)
                .checkedRadioButtonId == R.id.rbDealer
        ) {
            "ACTION_VIEW_DEALER"
        } else {
            "ACTION_VIEW_SUB_DEALER"
        }
    }

    private fun setUpLoadMoreListener() {
        val layoutManager = requireView().findViewById<RecyclerView>(R.id.customerList).layoutManager as LinearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.customerList)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    mTotalItemCount =
                        layoutManager.itemCount
                    mLastVisibleItem =
                        layoutManager.findLastVisibleItemPosition()

                    // Requests the next page once the last item is visible. For example, with 20
                    // items and last visible position 19, 20 <= 20 holds, but only while no
                    // request is pending and pagination is not complete.
                    if (!mIsRequestOnWay && !mIsPaginationCompleted
                        && mTotalItemCount <= mLastVisibleItem + 1
                    ) {
                        fetchRemoteData(
                            requireView().findViewById<RadioGroup>(R.id.radioGroup)
                                .checkedRadioButtonId, false
                        )
                        // Shows the loading footer after the request is sent; the matching
                        // observer hides it again.
                        startOrQuitContentLoadingIndicator(true)
                    }
                }
            })
    }

    private fun startOrQuitContentLoadingIndicator(start: Boolean) {
        // Acts on whichever adapter is attached, and skips empty lists so a lone footer never
        // appears.
        if (requireView().findViewById<RecyclerView>(R.id.customerList).adapter is PickCustomerAdapter) {
            if (customerAdapter.getCustomerSize() != 0) {
                customerAdapter.setIsLoadingAdded(start)
            }
        } else if (requireView().findViewById<RecyclerView>(R.id.customerList).adapter is ProspectAdapter) {
            if (prospectAdapter.getProspectSize() != 0) {
                prospectAdapter.setIsLoadingAdded(start)
            }
        } else if (requireView().findViewById<RecyclerView>(R.id.customerList).adapter is PickInfluencerAdapter) {
            if (influencerAdapter.getInfluencerSize() != 0) {
                influencerAdapter.setIsLoadingAdded(start)
            }
        }
    }

    override fun onDestroyView() {
        // The debounced task calls requireView(), so it is cancelled before the view goes away.
        workRunnable?.let { handler.removeCallbacks(it) }
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy(this)
    }
}
