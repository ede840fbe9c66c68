/*
 * Shows a calendar of beat plans with the areas planned for each day, and below it a paged list of
 * order meetings for the selected date. Loading starts in onViewCreated: fetchRemoteData requests
 * the plans, and the beatPlanResponse observer sets the calendar range, dots and location text,
 * then calls getOrders, whose observer appends each page to the adapter. Day and month changes
 * rerun the same steps for the new date. mPage, mIsRequestOnWay and mIsPaginationCompleted are
 * shared by the scroll listener and the order observers so that one page request is in flight at a
 * time. Plans are matched to a date by comparing three-letter month names of yyyy-MM-dd strings,
 * without the year.
 */
package com.lorriro.tez.screen.ui.general.beatplan

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.spans.DotSpan
import com.lorriro.tez.R
import com.lorriro.tez.adapter.BeatPlanAdapter
import com.lorriro.tez.adapter.orderSize
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.model.BeatPlan
import com.lorriro.tez.model.BeatPlanAreaItem
import com.lorriro.tez.model.OrderMeetingCustomerItem
import com.lorriro.tez.screen.activity.general.EditBeatPlanActivity
import com.lorriro.tez.screen.activity.general.NewBeatPlanActivity
import com.lorriro.tez.screen.activity.general.OrderMeetingDetailsActivity
import com.lorriro.tez.screen.activity.general.PickCustomerActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.DateUtil
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezButton
import com.lorriro.tez.widget.TezEditText
import com.lorriro.tez.widget.TezTextView

/**
 * Implements View.OnClickListener itself so the three buttons registered in registerListeners
 * share onClick.
 */
class BeatPlanFragment : TezFragment(), View.OnClickListener {
    companion object {
        /**
         * Stores the plan id under "intent_extra_data", which fetchRemoteData reads; the
         * no-argument factory leaves arguments null, so that read falls back to 0.
         */
        fun newInstance(beatPlanId: Int): BeatPlanFragment {
            val args = Bundle()
            val fragment = BeatPlanFragment()
            args.putInt("intent_extra_data", beatPlanId)
            fragment.arguments = args
            return fragment
        }

        fun newInstance() = BeatPlanFragment()
    }

    var mBeatPlanSize : List<BeatPlan>? = null
    private lateinit var beatPlanAdapter: BeatPlanAdapter
    private lateinit var viewModel: BeatPlanViewModel
    /**
     * Written on every scroll event and compared with mTotalItemCount to detect that the last row
     * is on screen.
     */
    private var mLastVisibleItem = 0
    private var mTotalItemCount = 0
    /**
     * Starts true so scroll events cannot fire a page request before the first order response
     * arrives and resetLoadMoreStatus clears it.
     */
    private var mIsRequestOnWay = true
    /**
     * Zero-based page index sent to viewModel.getOrders; reset to 0 whenever the adapter holds no
     * orders, and advanced by one after each response that leaves orders in the adapter.
     */
    private var mPage = 0
    /**
     * Set once a response returns fewer than 10 orders, which stops the scroll listener from
     * asking for more until a later response changes it.
     */
    private var mIsPaginationCompleted = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.beat_plan_fragment, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here rather than in onViewCreated so it exists before any view setup uses it;
        // ViewModelProviders.of(this) scopes it to this fragment, so it outlives view recreation.
        viewModel = ViewModelProviders.of(this).get(BeatPlanViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter has to exist before registerListeners sets its menu listener and before
        // startOrQuitContentLoadingIndicator reads its orderSize.
        beatPlanAdapter = BeatPlanAdapter(requireContext(), mutableListOf())
        requireView().findViewById<RecyclerView>(R.id.customerList).adapter = beatPlanAdapter

        registerListeners()
        registerObservables()
        // Casts the list's existing layout manager to LinearLayoutManager, so the cast throws if
        // another manager or none is attached.
        setUpLoadMoreListener()
        // Runs last so every observer and listener is in place before the first response comes
        // back.
        fetchRemoteData()
    }

    private fun registerListeners() {
        // Tapping a day reloads the area text, the form state and the order list for that day.
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView).setOnDateChangedListener { widget, date, selected -> onDayChange(date) }

        // Paging the calendar to another month reselects a day in it when a plan starts in that
        // month.
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView).setOnMonthChangedListener { widget, date ->
            onMonthChange(date)
        }

        requireView().findViewById<TezButton>(R.id.actionAddNewPlan).setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(R.id.pickCustomer).setOnClickListener(this)
        requireView().findViewById<TezButton>(R.id.lookUpButton).setOnClickListener(this)

        beatPlanAdapter.setOnMenuItemSelectListener(object: BeatPlanAdapter.OnMenuItemSelectListener {
            override fun onItemSelection(itemSelected: OrderMeetingCustomerItem) {
                // Meetings without a submitted date are not opened, since that date is one of the
                // two extras the details screen receives.
                if (itemSelected.submittedDate.isEmpty()) {
                    activity?.run { toast(this, "Invalid date") }
                } else {
                    OrderMeetingDetailsActivity.start(requireActivity(), getExtras(itemSelected))
                }
            }

        })

    }

    private fun onMonthChange(calendarDay: CalendarDay) {
        // The new month is reduced to a short month name, e.g. CalendarDay 2024/2/1 formats as
        // 2024-03-01 and becomes Mar.
        val date = getServerFormatDate(calendarDay)
        val month = DateUtil.convertedDate("yyyy-MM-dd", "MMM", date)
        viewModel.beatPlanResponse.value?.let {
            // The loop does not stop at the first match, so each plan whose start month matches
            // repeats the whole update and the last one wins.
            for (beatPlan in it) {
                if (DateUtil.convertedDate("yyyy-MM-dd", "MMM", beatPlan.startDate.toString()) == month) {
                    requireView().findViewById<TezTextView>(R.id.monthText).text = DateUtil.convertedDate("yyyy-MM-dd", "MMMM", beatPlan.startDate!!)

                    // Only full month names are compared, so the same month of another year also
                    // counts as current.
                    val currentMonth = DateUtil.convertedDate("yyyy-MM-dd", "MMMM", getServerFormatDate(CalendarDay.today()))
                    val endYear = DateUtil.convertedDate("yyyy-MM-dd", "yyyy", beatPlan.endDate!!).toInt()
                    val endMonth = DateUtil.convertedDate("yyyy-MM-dd", "MM", beatPlan.endDate!!).toInt()
                    val endDay = DateUtil.convertedDate("yyyy-MM-dd", "dd", beatPlan.endDate!!).toInt()
                    val endDate = CalendarDay.from(endYear, endMonth - 1, endDay)
                    if(currentMonth == requireView().findViewById<TezTextView>(R.id.monthText).text.toString()) {
                        requireView().findViewById<MaterialCalendarView>(R.id.calendarView).setSelectedDate(CalendarDay.today())
                    } else {
                        // For any month other than the current one, the plan's end date is
                        // selected instead of today.
                        requireView().findViewById<MaterialCalendarView>(R.id.calendarView).setDateSelected(endDate, true)
                    }
                    decorateRejectedDays(beatPlan.beatPlanArea)

                    showAvailableRejectNotification(beatPlan.beatPlanArea)

                    // Falls back to the day passed in when the calendar has no selection, then
                    // reloads that day's areas and orders.
                    onDayChange(requireView().findViewById<MaterialCalendarView>(R.id.calendarView).selectedDate ?: calendarDay)
                }
            }
        }
    }

    /**
     * Packs the meeting's business id and submitted date as the extras passed to
     * OrderMeetingDetailsActivity.start.
     */
    private fun getExtras(itemSelected: OrderMeetingCustomerItem): Bundle {
        val bundle = Bundle()
        bundle.putString("intent_extra_key_1", itemSelected.businessId)
        bundle.putString("intent_extra_key_2", itemSelected.submittedDate)
        return bundle
    }

    private fun setUpLoadMoreListener() {
        val linearLayoutManager = requireView().findViewById<RecyclerView>(R.id.customerList).layoutManager as LinearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.customerList).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                mTotalItemCount = linearLayoutManager.itemCount
                mLastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                // Loads the next page once the last row shows: with 10 rows and last visible
                // position 9, 10 <= 9 + 1 holds. The in-flight and completed flags keep repeated
                // scroll events from sending duplicates.
                if (!mIsRequestOnWay && !mIsPaginationCompleted && mTotalItemCount <= mLastVisibleItem + 1) {
                    getOrders()
                    // Set after getOrders so later scroll events wait until an order observer
                    // calls resetLoadMoreStatus.
                    mIsRequestOnWay = true
                    startOrQuitContentLoadingIndicator(true)
                }
            }
        })
    }

    private fun startOrQuitContentLoadingIndicator(start: Boolean) {
        // The adapter's loading row is toggled only when it already has orders; an empty list
        // relies on the central progress bar that getOrders shows.
        if (beatPlanAdapter.orderSize != 0) {
            beatPlanAdapter.setIsLoadingAdded(start)
        }
    }

    private fun onDayChange(calendarDay: CalendarDay) {
        // Null when no plan starts in the day's month or that plan has no area on that date.
        val areaList = getAreaByDay(calendarDay)

        // joinToString uses its default ", " separator, so two areas read "A, B".
        val locationName = areaList?.joinToString(transform = {area -> area.locationName.toString()})

        requireView().findViewById<TezTextView>(R.id.todayLocation).text = locationName ?: getString(R.string.warning_location_no_set)

        controlForms(areaList)
        // Marks a request in flight so the scroll listener stays idle while the list is emptied
        // and reloaded.
        mIsRequestOnWay = true
        // Clearing first makes orderSize 0, so getOrders resets mPage to 0 and shows the central
        // progress bar.
        beatPlanAdapter.clear()
        getOrders()
    }

    private fun getOrders() {
        // An empty adapter means a fresh load, so paging restarts at page 0.
        if (beatPlanAdapter.orderSize == 0) {
            mPage = 0
            requireView().findViewById<ContentLoadingProgressBar>(R.id.customerLookUpProgress).visibility = View.VISIBLE
        }
        requireView().findViewById<TezTextView>(R.id.customerLookUpNotifier).text = null
        // Requests orders for the calendar's selected day in yyyy-MM-dd; results arrive through
        // orderResponse or orderError.
        viewModel.getOrders(mPage, getServerFormatDate(requireView().findViewById<MaterialCalendarView>(R.id.calendarView).selectedDate))
    }

    private fun controlForms(beatPlanAreaItem: List<BeatPlanAreaItem>?) {

        // Only the first area of the day decides the form state; getAreaByDay returns either null
        // or a non-empty list, so index 0 exists whenever the list is non-null.
        val beatPlanAreaItem = beatPlanAreaItem?.let { it[0] }

        val isRejected = beatPlanAreaItem?.isRejected() ?: false
        // The reason text is cleared when there is no area or it is not rejected.
        requireView().findViewById<TezTextView>(R.id.rejectedReason).text = if (isRejected) getString(R.string.label_rejected_reason, beatPlanAreaItem?.reason) else null
        requireView().findViewById<TezTextView>(R.id.todayLocation).setCompoundDrawablesWithIntrinsicBounds(0, 0, getDrawableIconByStatus(beatPlanAreaItem), 0)

        val status = beatPlanAreaItem?.isApproved() ?: false

        // Compares the selected day, formatted as yyyy-MM-dd, with DateUtil.formatDate in the same
        // pattern.
        val isTodaySelected = requireView().findViewById<MaterialCalendarView>(R.id.calendarView).let {
            getServerFormatDate(it.selectedDate) == DateUtil.formatDate("yyyy-MM-dd")
        }

        // Customers can only be picked for an approved area on today's date
        if (status && isTodaySelected) {
            requireView().findViewById<FloatingActionButton>(R.id.pickCustomer).show()
        } else {
            requireView().findViewById<FloatingActionButton>(R.id.pickCustomer).hide()
        }
    }

    @DrawableRes
    private fun getDrawableIconByStatus(beatPlanAreaItem: BeatPlanAreaItem?) : Int {
        // Checks approval first, then rejection, then pending; 0, returned when there is no area
        // or no status matches, makes setCompoundDrawablesWithIntrinsicBounds show no drawable.
        return beatPlanAreaItem?.let {
            if (it.isApproved()) R.drawable.ic_tick_round
            else if (it.isRejected()) R.drawable.ic_remove_circle_black_24dp
            else if (it.isPending()) R.drawable.ic_pending
            else 0
        } ?: 0
    }

    private fun registerObservables() {
        viewModel.orderResponse.observe(viewLifecycleOwner, Observer {
            // A page shorter than 10 ends pagination; e.g. pages of 10 then 4 orders leave mPage
            // at 2 and mIsPaginationCompleted true.
            mIsPaginationCompleted = it.size < 10
            // Clears the in-flight flag and loading row before adding items, so the next scroll to
            // the bottom can request again.
            resetLoadMoreStatus()
            requireView().findViewById<ContentLoadingProgressBar>(R.id.customerLookUpProgress).visibility = View.GONE
            beatPlanAdapter.addOrderMeetings(it)
            // When nothing has loaded, the "no items" label shows and paging stays at page 0.
            if (beatPlanAdapter.orderSize == 0) {
                mPage = 0
                requireView().findViewById<TezTextView>(R.id.customerLookUpNotifier).text = getString(R.string.label_no_items)
            } else {
                mPage += 1
            }
        })

        // Only the first plan drives calendar setup, though prepareCalendarView still reads the
        // whole list for the swipe hint and the date range.
        viewModel.beatPlanResponse.observe(viewLifecycleOwner, Observer {
            if (it.isNotEmpty()) {
                lookUpCompleted()
                prepareCalendarView(it.first())
            } else {
                showLookUpMessage(getString(R.string.label_no_active_beat_plan))
            }
        })

        viewModel.beatPlanError.observe(viewLifecycleOwner, Observer {
            showLookUpMessage(it.message, true)
        })

        // Order errors reset the paging flags as a success does, so scrolling can request again;
        // the error message replaces the notifier text.
        viewModel.orderError.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.customerLookUpProgress).visibility = View.GONE
            resetLoadMoreStatus()
            requireView().findViewById<TezTextView>(R.id.customerLookUpNotifier).text = it.message
        })
    }

    /**
     * Shared by both order observers so success and failure leave the same ready state.
     */
    private fun resetLoadMoreStatus() {
        startOrQuitContentLoadingIndicator(false)
        mIsRequestOnWay = false
    }

    private fun fetchRemoteData() {
        startLookUp()
        // startLookUp runs before the request; a missing argument sends plan id 0.
        viewModel.getActiveBeatPlan(arguments?.getInt("intent_extra_data") ?: 0)
    }

    private fun prepareCalendarView(beatPlan: BeatPlan) {
        // The swipe hint shows with more than one plan and is hidden with exactly one; the
        // observer never calls this with an empty list.
        if (viewModel.beatPlanResponse.value!!.size > 1) {
            requireView().findViewById<TezEditText>(R.id.swipe).visibility = View.VISIBLE
        }
        if (viewModel.beatPlanResponse.value!!.size == 1) {
            requireView().findViewById<TezEditText>(R.id.swipe).visibility = View.INVISIBLE
        }

        showAvailableRejectNotification(beatPlan.beatPlanArea)

        // The location text is filled for today, whatever day was selected before.
        val calendarDay = CalendarDay.today()
        val areaList = getAreaByDay(calendarDay)
        val locationName = areaList?.joinToString(transform = {area -> area.locationName.toString()})
        requireView().findViewById<TezTextView>(R.id.todayLocation).text = locationName ?: getString(R.string.warning_location_no_set)

        // The calendar range runs from the first plan's start to the last plan's end, each split
        // into year, month and day strings, e.g. "2024-03-01" becomes ["2024","03","01"].
        val startDate = viewModel.beatPlanResponse.value?.first()?.startDate?.split("-")
        val endDate = viewModel.beatPlanResponse.value?.last()?.endDate?.split("-")
        requireView().findViewById<TezTextView>(R.id.monthText).text = DateUtil.convertedDate("yyyy-MM-dd", "MMMM", beatPlan.startDate!!)
        // The built-in title bar is hidden; monthText shows the month name instead.
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView).setTopbarVisible(false)
        if (startDate != null && endDate != null) {
            // Today is selected before the range is applied, and controlForms and getOrders below
            // read this selection.
            requireView().findViewById<MaterialCalendarView>(R.id.calendarView).setSelectedDate(CalendarDay.today())
            initCalendar(startDate, endDate)
        }
        controlForms(areaList)
        decorateRejectedDays(beatPlan.beatPlanArea)
        // Unlike onDayChange, this does not clear the adapter, so getOrders resets paging only
        // when no orders are loaded yet.
        getOrders()
    }

    private fun showAvailableRejectNotification(beatPlanArea: List<BeatPlanAreaItem>?) {
        // Counts distinct dates having an area with status 3, e.g. three such areas on two dates
        // give 2; a null area list sends nothing.
        val availableRejectCount = beatPlanArea?.filter { it.status == 3 }?.distinctBy { it.date }?.size
        // The host activity gets the count only when it implements ActionCallback, paired with
        // whether the plan has any areas at all.
        availableRejectCount?.let {
            (context as? ActionCallback)?.onActionPerformed("ACTION_NOTIFY_BEAT_PLAN", it to (beatPlanArea != null && beatPlanArea.isNotEmpty()))
        }
    }

    private fun initCalendar(startDate: List<String>, endDate: List<String>) {
        // Limits the selectable range; each list needs at least three parts or the indexing
        // throws.
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView).state().edit()
                .setMinimumDate(getCalendarDay(startDate[0], startDate[1],startDate[2]))
                .setMaximumDate(getCalendarDay(endDate[0], endDate[1],endDate[2]))
                .commit()
    }

    // CalendarDay counts months from 0.
    private fun getCalendarDay(year: String, month: String, day: String): CalendarDay = CalendarDay.from(year.toInt(), month.toInt() - 1, day.toInt())

    /**
     * Finds the first plan whose start month matches the day and returns its areas dated that day;
     * it returns from that plan even when it has none, without checking later plans.
     */
    private fun getAreaByDay(calendarDay: CalendarDay?): List<BeatPlanAreaItem>? {
        val date = getServerFormatDate(calendarDay)
        val month = DateUtil.convertedDate("yyyy-MM-dd", "MMM", date)

        val selectedDate = getServerFormatDate(calendarDay)
        viewModel.beatPlanResponse.value?.let {
            for (beatPlan in it) {
                if (DateUtil.convertedDate("yyyy-MM-dd", "MMM", beatPlan.startDate.toString()) == month) {
                    // Dates are matched as strings, so area dates must use the same zero-padded
                    // yyyy-MM-dd form.
                    val areaByDate = beatPlan.beatPlanArea?.filter { beatPlanAreaItem -> beatPlanAreaItem.date == selectedDate }
                    if (areaByDate.isNullOrEmpty()) return null
                    return areaByDate.toMutableList()
                }
            }
        }

        return null
    }

    /**
     * Adds 1 to the zero-based month, so 2024, month 0, day 5 gives "2024-01-05"; a null day
     * formats each field as the text "null", as java.util.Formatter prints null arguments that
     * way.
     */
    private fun getServerFormatDate(selectedDate: CalendarDay?): String =
            String.format("%04d-%02d-%02d", selectedDate?.year, selectedDate?.month?.plus(1), selectedDate?.day)

    override fun onClick(v: View?) {
        // Each clickable view registered in registerListeners arrives here, and all three ids are
        // handled.
        when (v!!.id) {
            R.id.lookUpButton -> fetchRemoteData()
            R.id.pickCustomer -> PickCustomerActivity.start("action_forward_to_customer_details", requireActivity())
            R.id.actionAddNewPlan -> {
                // Adding a plan targets the plan whose start month matches the selected day.
                val date = getServerFormatDate(requireView().findViewById<MaterialCalendarView>(R.id.calendarView).selectedDate)
                val month = DateUtil.convertedDate("yyyy-MM-dd", "MMM", date)
                viewModel.beatPlanResponse.value?.let {
                    for (beatPlan in it) {
                        if (DateUtil.convertedDate("yyyy-MM-dd", "MMM", beatPlan.startDate.toString()) == month) {
                            // A plan with no areas yet opens the creation screen for its planId;
                            // otherwise a toast names the month as already submitted.
                            if (beatPlan.beatPlanArea.isNullOrEmpty()) {
                                NewBeatPlanActivity.start(this, requireActivity(), beatPlan.planId!!)
                            } else {
                                activity?.run { toast(this, getString(R.string.info_beat_plan_submitted, requireView().findViewById<TezTextView>(R.id.monthText).text.toString())) }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun decorateRejectedDays(beatPlanArea: List<BeatPlanAreaItem>?) {
        val rejectedDates = mutableListOf<CalendarDay>()
        // Collects every area with status 3 as a CalendarDay; each call adds another decorator,
        // and those from earlier calls stay attached.
        beatPlanArea?.filter { it.status == 3 }?.forEach {
            it.date?.split("-")?.let { date ->
                rejectedDates.add(getCalendarDay(date[0], date[1], date[2]))
            }
        }

        val dotsRed = ContextCompat.getColor(requireContext(), R.color.colorRed400)
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView).addDecorator(EventDecorator(dotsRed, rejectedDates))
    }

    /**
     * Puts a dot of the given color under each of the given days.
     */
    inner class EventDecorator(private val color: Int, dates: Collection<CalendarDay>) : DayViewDecorator {
        /**
         * Copied into a HashSet so shouldDecorate, called for each day the calendar draws, is a
         * hash lookup.
         */
        private val dates: HashSet<CalendarDay> = HashSet(dates)

        override fun shouldDecorate(day: CalendarDay): Boolean = dates.contains(day)

        override fun decorate(view: DayViewFacade) {
            // 10F is the dot radius passed to DotSpan.
            view.addSpan(DotSpan(10F, color))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Hands this fragment to the view model when the fragment itself is destroyed, not merely
        // its view.
        viewModel.onDestroy(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A successful result for request code 100 reloads the plans so the calendar shows any
        // change.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            fetchRemoteData()
        }
    }

    /**
     * Opens the edit screen for each plan whose start month matches the selected day; nothing
     * happens when none match.
     */
    fun onActionEndPerformed() {
        val date = getServerFormatDate(requireView().findViewById<MaterialCalendarView>(R.id.calendarView).selectedDate)
        val month = DateUtil.convertedDate("yyyy-MM-dd", "MMM", date)
        viewModel.beatPlanResponse.value?.let {
            for (beatPlan in it) {
                if (DateUtil.convertedDate("yyyy-MM-dd", "MMM", beatPlan.startDate.toString()) == month) {
                    EditBeatPlanActivity.start(this, requireActivity(), beatPlan.planId!!)
                }
            }
        }
    }

    /**
     * Shows one dialog per matching plan, listing its areas grouped by their date strings.
     */
    fun onActionStartPerformed() {
        val date = getServerFormatDate(requireView().findViewById<MaterialCalendarView>(R.id.calendarView).selectedDate)
        val month = DateUtil.convertedDate("yyyy-MM-dd", "MMM", date)
        viewModel.beatPlanResponse.value?.let {
            for (beatPlan in it) {
                if (DateUtil.convertedDate("yyyy-MM-dd", "MMM", beatPlan.startDate.toString()) == month) {
                    val groupedArea = beatPlan.beatPlanArea?.groupBy { area -> area.date }
                    val dialog = BeatPlanListDialog(requireContext(), groupedArea)
                    // Sets the window layout after construction so the dialog spans the screen
                    // width and wraps its height.
                    dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    dialog.show()
                }
            }
        }
    }
}
