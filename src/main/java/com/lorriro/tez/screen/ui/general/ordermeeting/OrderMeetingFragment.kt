/*
 * Shows a paged list of orders and opens the meeting list for a picked order or calendar date.
 * onViewCreated wires the adapter, click listeners, LiveData observers and the scroll listener,
 * then requests the first page. The scroll listener and the observers share mPage, mIsRequestOnWay
 * and mIsPaginationCompleted. The listener asks for the next page only while no request is pending
 * and the last page has not arrived, and the response observer advances mPage and clears the
 * pending flag. An error on the first page appears in the lookup view, while later errors appear
 * as a toast.
 */
package com.lorriro.tez.screen.ui.general.ordermeeting

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.adapter.OrdersAdapter
import com.lorriro.tez.model.OrderItem
import com.lorriro.tez.screen.activity.general.OrderMeetingListActivity
import com.lorriro.tez.screen.activity.general.PickCustomerActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.toast
import kotlinx.android.synthetic.main.order_meeting_fragment.*
import kotlinx.android.synthetic.main.order_meeting_fragment.view.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class OrderMeetingFragment : TezFragment(), OrdersAdapter.OnItemSelectListener, View.OnClickListener {

    companion object {
        fun newInstance(): OrderMeetingFragment {
            return OrderMeetingFragment()
        }
    }

    /**
     * Holds the last date picked in the dialog, formatted as "MMM dd , yyyy".
     */
    var selCalendarDate: String? = null
    /*
      * True by default, which means the request is on the way.
      */
    private var mIsRequestOnWay: Boolean = true
    /**
     * Set once a page returns fewer than 10 items, which stops further scroll-triggered requests.
     */
    private var mIsPaginationCompleted: Boolean = false
    // Send requests accordingly with this value
    private var mPage: Int = 0
    /**
     * Refreshed on every scroll event from the layout manager.
     */
    private var mTotalItemCount: Int = 0
    private var mLastVisibleItem: Int = 0
    private lateinit var viewModel: OrderMeetingViewModel
    private lateinit var ordersAdapter: OrdersAdapter
    /**
     * Keeps the last picked date, so the dialog reopens on it.
     */
    val vCalendar = Calendar.getInstance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.order_meeting_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(OrderMeetingViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ordersAdapter = OrdersAdapter(requireContext(), arrayListOf())
        requireView().orderList.adapter = ordersAdapter
        registerListeners()
        registerObservables()
        setUpLoadMoreListener()
        fetchRemoteData(true)
    }

    private fun setUpLoadMoreListener() {
        // The cast throws if the list's layout manager is not a LinearLayoutManager.
        val layoutManager = requireView().orderList.layoutManager as LinearLayoutManager
        requireView().orderList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                mTotalItemCount = layoutManager.itemCount
                mLastVisibleItem = layoutManager.findLastVisibleItemPosition()

                if (!mIsRequestOnWay && !mIsPaginationCompleted) {
                    // Fires when the last row is visible, for example 20 items with the last
                    // visible position at 19 gives 20 <= 20.
                    if (mTotalItemCount <= mLastVisibleItem + 1) {
                        fetchRemoteData(false)
                        startOrQuitContentLoadingIndicator(true)
                    }
                }
            }
        })
    }

    private fun startOrQuitContentLoadingIndicator(start: Boolean) {
        // With an empty list no footer is added, so a first-page load shows the lookup view
        // instead.
        if (ordersAdapter.getOrderSize() == 0) {
            return
        }

        ordersAdapter.setIsLoadingAdded(start)
    }

    private fun fetchRemoteData(init: Boolean) {
        if (init) {
            // Only an initial load or a retry shows the full-screen lookup loading state.
            startLookUp()
        }

        // Set before the call, so scroll events while it is in flight do not request the same page
        // again.
        mIsRequestOnWay = true
        viewModel.getOrders(mPage,"")
    }

    private fun resetLoadMoreStatus() {
        startOrQuitContentLoadingIndicator(false)
        mIsRequestOnWay = false
    }

    private fun registerObservables() {
        viewModel.orderResponse.observe(viewLifecycleOwner, Observer { response ->
            if (mPage == 0) {
                ordersAdapter.clear()
            }

            // mPage advances only on success, so after an error the next scroll requests the same
            // page again.
            mPage ++
            mIsPaginationCompleted = response.size < 10
            // The loading footer is removed before the new rows are appended.
            resetLoadMoreStatus()
            ordersAdapter.addOrders(response)

            // An empty adapter here means the first page came back empty.
            if (ordersAdapter.getOrderSize() == 0) {
                showLookUpMessage(getString(R.string.label_no_items), false)
            } else {
                lookUpCompleted()
            }
        })

        viewModel.orderError.observe(viewLifecycleOwner, Observer { error ->
            resetLoadMoreStatus()
            // A failure on the first page replaces the screen with a retry message, while a
            // failure on a later page keeps the rows already loaded.
            if (mPage == 0) {
                showLookUpMessage(error.message, true)
            } else {
                activity?.toast(error.message)
            }
        })
    }

    private fun registerListeners() {
        ordersAdapter.setOnItemSelectListener(this)
        createOrder.setOnClickListener(this)
        lookUpButton.setOnClickListener(this)
    }

    /**
     * Opens the date picker; it is called from outside this class.
     */
    fun onActionPerformed() {
        selectValueFromCalendar()
    }

    override fun onClick(view: View) {
        when(view.id) {
            R.id.lookUpButton -> {
                // Retry from the lookup view starts again from the first page.
                mPage = 0
                fetchRemoteData(true)
            }
            // The string tells the customer picker where the action came from.
            R.id.createOrder -> PickCustomerActivity.start("action_source_order",requireActivity())
        }
    }

    override fun onItemSelection(itemSelected: OrderItem) {
        // Opens the meeting list for the order's submitted date.
        OrderMeetingListActivity.start(requireActivity(),itemSelected.submittedDate)
    }

          private fun selectValueFromCalendar() {
              // The month from the dialog is zero-based, like Calendar.MONTH, so it is stored
              // unchanged.
              val dateSetListener= DatePickerDialog.OnDateSetListener { view, year, month, day ->
                  vCalendar.set(Calendar.YEAR, year)
                  vCalendar.set(Calendar.MONTH, month)
                  vCalendar.set(Calendar.DAY_OF_MONTH, day)
                  val myFormat = "MMM dd , yyyy"
                  // Locale.ENGLISH keeps month abbreviations the same whatever the device
                  // language.
                  val sdf = SimpleDateFormat(myFormat, Locale.ENGLISH)
                  selCalendarDate = sdf.format(vCalendar.getTime())

                  // selCalendarDate was just assigned, so the !! cannot throw here.
                  OrderMeetingListActivity.start(requireActivity(),selCalendarDate!!)

              }
              val datePickerDialog = DatePickerDialog(requireContext(), dateSetListener,
                  vCalendar.get(Calendar.YEAR),
                  vCalendar.get(Calendar.MONTH),
                  vCalendar.get(Calendar.DAY_OF_MONTH)
              )
              datePickerDialog.show()
          }

    override fun onDestroy() {
        super.onDestroy()
        // Passes this fragment as the owner whose observers the view model removes.
        viewModel.onDestroy(this)
    }

}
