/*
 * Lets a user review and change the daily locations of an existing beat plan on a calendar, then
 * submit it. Observers are registered before the active plan is fetched through
 * NewBeatPlanViewModel; the first plan returned sets the calendar's date range and marks rejected
 * days. Picking a day fills the location field from that day's area items and copies them into
 * selectedSalesLocation, which is handed to PickSalesLocationActivity. The returned selection is
 * merged by updateArea straight into the plan object held in beatPlanResponse. Submitting groups
 * that plan's area items by date into one request and, on success, finishes the host activity with
 * RESULT_OK.
 */
package com.lorriro.tez.screen.ui.general.newbeatplan

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.textfield.TextInputLayout
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener
import com.prolificinteractive.materialcalendarview.spans.DotSpan
import com.lorriro.tez.R
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.model.BeatPlan
import com.lorriro.tez.model.BeatPlanAreaItem
import com.lorriro.tez.model.LocationItem
import com.lorriro.tez.model.NewBeatPlanItem
import com.lorriro.tez.model.NewBeatPlanRequestV1
import com.lorriro.tez.screen.activity.general.PickSalesLocationActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.DateUtil
import com.lorriro.tez.util.PrefHelper
import com.lorriro.tez.util.afterTextChanged
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezButton
import com.lorriro.tez.widget.TezTextInputEditText
import com.lorriro.tez.widget.TezTextView
import java.util.ArrayList
import java.util.HashSet

/**
 * Screen for editing one beat plan; it also handles clicks for the submit button, the lookup
 * button and the location field.
 */
class NewBeatPlanFragment : TezFragment(), View.OnClickListener {

  private lateinit var viewModel: NewBeatPlanViewModel

  /**
   * Locations for the selected day: rebuilt from the day's area items in controlForms and replaced
   * by the picker's result in onActivityResult, where it can become null if the result carries no
   * list.
   */
  private var selectedSalesLocation: ArrayList<LocationItem>? = ArrayList()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {

    return inflater.inflate(
      R.layout.new_beat_plan_fragment,
      container, false
    )
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Scoped to this fragment, so the loaded plan and its in-memory edits survive configuration
    // changes.
    viewModel = ViewModelProviders.of(this).get(NewBeatPlanViewModel::class.java)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    registerListeners()
    registerObservables()
    // Runs after registerObservables so the first response or error is observed.
    fetchRemoteData()
  }

  private fun registerListeners() {
    requireView().findViewById<TezButton>(R.id.actionSubmit).setOnClickListener(this)
    requireView().findViewById<TezTextInputEditText>(R.id.selectedDayLocation).setOnClickListener(this)
    requireView().findViewById<TezButton>(R.id.lookUpButton).setOnClickListener(this)

    // Every text change, including the programmatic setText calls in onDayChange and controlForms,
    // re-runs the required check on the field.
    requireView().findViewById<TezTextInputEditText>(R.id.selectedDayLocation).afterTextChanged { str ->
      instantInputValidation(str, requireView().findViewById(R.id.selectedDayLocationWrapper))
    }

    requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
        .setOnDateChangedListener(object : OnDateSelectedListener {
          override fun onDateSelected(
            widget: MaterialCalendarView,
            date: CalendarDay,
            selected: Boolean
          ) {
            onDayChange(date)
          }

        })
  }

  /**
   * Clearing the text first triggers the required error through afterTextChanged, so the error is
   * cleared again after controlForms refills the field.
   */
  private fun onDayChange(date: CalendarDay) {
    requireView().findViewById<TezTextInputEditText>(R.id.selectedDayLocation).setText(null)
    controlForms(getAreaByDay(date))
    clearInputError(requireView().findViewById(R.id.selectedDayLocationWrapper))
    requireView().findViewById<View>(R.id.focusableView).requestFocus()
  }

  /**
   * Matches items by comparing the server-format string with each item's date; the result is a new
   * list, so adding to it does not change the plan. Returns null while no plan is loaded.
   */
  private fun getAreaByDay(date: CalendarDay): MutableList<BeatPlanAreaItem>? {
    val userSelected = getServerFormatDate(date)
    val currentPlan = viewModel.beatPlanResponse.value?.firstOrNull()
    return currentPlan?.beatPlanArea?.filter { it.date == userSelected }?.toMutableList()
  }

  private fun registerObservables() {
    // An empty list means the plan lookup succeeded but found no active plan.
    viewModel.beatPlanResponse.observe(this, Observer { it ->
      if (it.isNotEmpty()) {
        lookUpCompleted()
        prepareCalendarView(it.first())
      } else {
        showLookUpMessage(getString(R.string.label_no_active_beat_plan))
      }
    })
    viewModel.beatPlanError.observe(this, Observer {
      showLookUpMessage(it.message, true)
      hideLoading()
    })

    viewModel.submitPlanResponse.observe(this, Observer {
      hideLoading()
      activity?.toast(it.message)
      sendResult()
    })

    viewModel.submitPlanError.observe(this, Observer {
      hideLoading()
      showAlertMessage(it.message)
    })
  }

  /**
   * Brings the selected day's items in line with selectedSalesLocation, changing both the day list
   * and the plan. For example, if the day holds A and B and the selection is A and C, C is added
   * with status 0 and B is removed, leaving A and C. It requires a selected date, because
   * selectedDate is force-unwrapped.
   */
  private fun updateArea(): List<BeatPlanAreaItem>? {
    val currentPlan = viewModel.beatPlanResponse.value?.firstOrNull()
    val areaItems = getAreaByDay(requireView().findViewById<MaterialCalendarView>(R.id.calendarView).selectedDate!!)
    selectedSalesLocation?.forEach {
      if (areaItems?.any { itr ->
            itr.locationId.toString() == it.locationId
          } != true) { //add new locations
        val newItem = BeatPlanAreaItem(
            it.locationId,
            getServerFormatDate(requireView().findViewById<MaterialCalendarView>(
                R.id.calendarView).selectedDate), it.locationName, null, 0)
        areaItems?.add(newItem)
        currentPlan?.beatPlanArea?.add(newItem)
      }
    }

    // Returns null when there is no plan, so the caller clears the form.
    val iterator: kotlin.collections.MutableIterator<BeatPlanAreaItem> = areaItems?.iterator() ?: return null

    while (iterator.hasNext()) {
      val item = iterator.next()
      //Remove if the selected locations no longer contain this item
      if (selectedSalesLocation?.none { it.locationId == item.locationId } != false) {
        val planIndex = currentPlan?.beatPlanArea?.indexOfFirst {
          it.locationId == item.locationId &&
              it.date == getServerFormatDate(requireView().findViewById<MaterialCalendarView>(
                  R.id.calendarView).selectedDate)
        }

        // An item is dropped from the day list only when its match is found in the plan, which
        // keeps both lists in step.
        if (planIndex != null && planIndex != -1) {
          iterator.remove()
          currentPlan!!.beatPlanArea!!.removeAt(planIndex)
        }
      }
    }

    return areaItems
  }

  private fun sendResult() {
    val intent = Intent()
    activity?.setResult(Activity.RESULT_OK, intent)
    activity?.finish()
  }

  /**
   * Dispatches by view id to the three listeners set in registerListeners.
   */
  override fun onClick(v: View) {
    when (v.id) {
      R.id.actionSubmit -> sendPlan()

      R.id.lookUpButton -> fetchRemoteData()

      // Past days cannot be edited; with no day selected, isSelectedDateBefore also reports true.
      R.id.selectedDayLocation -> if (isSelectedDateBefore()) {
        activity!!.toast(getString(R.string.warning_past_date_plan_send))
      } else {
        PickSalesLocationActivity.startActivityForResult(this@NewBeatPlanFragment, getExtras())
      }
    }
  }

  private fun isSelectedDateBefore(): Boolean {
    val date = requireView().findViewById<MaterialCalendarView>(R.id.calendarView).selectedDate ?: return true
    return date.isBefore(CalendarDay.today())
  }

  /**
   * Submits every area item of the whole plan, not just the selected day; nothing is sent while
   * the plan has no items.
   */
  private fun sendPlan() {
    val currentPlan = viewModel.beatPlanResponse.value?.firstOrNull()
    val beatPlanAreaDataSet = currentPlan?.beatPlanArea
    if (beatPlanAreaDataSet.isNullOrEmpty()) {
      activity?.toast(getString(R.string.info_select_beat_plan))
      return
    }

    showAlertMessageConfirm(getString(R.string.warning_beat_plan_confirm),
        getString(R.string.action_submit), getString(R.string.action_cancel), object : ActionCallback {
      override fun onActionPerformed(
        action: String,
        data: Any?
      ) {
        // Only the positive action sends; any other action leaves the plan unsent.
        if (action == "ACTION_POSITIVE") {
          sendBeatPlan(beatPlanAreaDataSet)
        }
      }
    })
  }

  private fun sendBeatPlan(beatPlanAreaDataSet: List<BeatPlanAreaItem>) {
    val requestV1 = NewBeatPlanRequestV1()
    // The plan id comes from the same argument key that newInstance sets and fetchRemoteData
    // reads.
    requestV1.userId = PrefHelper.getUser(context!!)?.id
    requestV1.planId = getExtraData("intent_extra_key_1") as Int

    //one entry per distinct date in the data set
    val distinctDataSet = beatPlanAreaDataSet.distinctBy { it.date }.toMutableList()

    val newBeatPlanList = ArrayList<NewBeatPlanItem>()

    // Builds one entry per date from all items with that date. For example, A and B on one day and
    // C on another give two entries: [A, B] and [C].
    distinctDataSet.map { it.date }.forEach { date ->
      val list = beatPlanAreaDataSet.filter { it.date == date }
      val locationList = ArrayList<LocationItem>()
      list.forEach {
        val L = LocationItem()
        L.locationName = it.locationName
        // Ids that do not parse as integers are sent as an empty string.
        L.locationId = if (it.locationId?.toIntOrNull() == null) "" else it.locationId
        locationList.add(L)
      }

      val n = NewBeatPlanItem()
      n.date = date
      n.location = locationList
      newBeatPlanList.add(n)
    }

    requestV1.beatPlan = newBeatPlanList

    // The loading indicator is hidden by the submitPlanResponse or submitPlanError observer.
    showLoading()
    viewModel.sendBeatPlan(getRemoteAction(), requestV1)
  }

  private fun getServerFormatDate(calendarDay: CalendarDay?): String {
    // Zero-padded so it matches the "yyyy-MM-dd" strings in BeatPlanAreaItem.date; CalendarDay counts
    // months from 0, so year 5, month 2, day 7 gives "0005-03-07". A null day yields "null" parts
    // and never matches.
    return String.format("%04d-%02d-%02d", calendarDay?.year, calendarDay?.month?.plus(1), calendarDay?.day)
  }

  private fun validateInputs(): Boolean {
    if (TextUtils.isEmpty(requireView().findViewById<TezTextInputEditText>(R.id.selectedDayLocation).text)) {
      showInputError(requireView().findViewById(R.id.selectedDayLocationWrapper), R.string.error_required)
      return false
    }
    return true
  }

  /**
   * A non-empty value clears the error; an empty one shows the required error through
   * validateInputs.
   */
  private fun instantInputValidation(inputField: String, textInputLayout: TextInputLayout) {
    if (!TextUtils.isEmpty(inputField)) {
      clearInputError(textInputLayout)
    } else {
      validateInputs()
    }
  }

  private fun fetchRemoteData() {
    startLookUp()
    viewModel.getActiveBeatPlan(getExtraData("intent_extra_key_1").toString())
  }

  /**
   * startDate is force-unwrapped for the month label, so a plan without a start date throws here.
   */
  private fun prepareCalendarView(beatPlan: BeatPlan) {
    val splitStartDate: List<String>? = beatPlan.startDate?.split("-")
    val splitEndDate: List<String>? = beatPlan.endDate?.split("-")
    requireView().findViewById<TezTextView>(R.id.monthText)
        .text = DateUtil.convertedDate("yyyy-MM-dd", "MMMM", beatPlan.startDate!!)
    val calendarView = requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
    calendarView.setTopbarVisible(false)
    // The plan dates and calendar limits are set only when both dates are present.
    if (splitStartDate != null && splitEndDate != null) {
      requireView().findViewById<TezTextView>(R.id.planStartDate).text = beatPlan.startDate
      requireView().findViewById<TezTextView>(R.id.planEndDate).text = beatPlan.endDate
      initCalendar(splitStartDate, splitEndDate)
    }

    // Rejected days get their red dots after the calendar limits are set.
    decorateRejectedDays(beatPlan.beatPlanArea)
  }

  private fun controlForms(beatPlanAreaItem: List<BeatPlanAreaItem>?) {
    val item = if (beatPlanAreaItem.isNullOrEmpty()) null else beatPlanAreaItem[0] //status is taken from the first item of the day
    val isApproved = item?.isApproved ?: false
    val isRejected = item?.isRejected ?: false
    val joinedName = beatPlanAreaItem?.joinToString { it.locationName.toString() }
    requireView().findViewById<TezTextInputEditText>(R.id.selectedDayLocation)
        .setText(joinedName)
    val wrapper = requireView().findViewById<TextInputLayout>(R.id.selectedDayLocationWrapper)
    // The error is set after a 500 ms post, so its value overrides any error that the setText
    // above set or cleared through afterTextChanged; null removes the error.
    val rejectedText = if (isRejected) getString(R.string.label_rejected_reason, item?.reason) else null
    requireView().findViewById<TezTextInputEditText>(R.id.selectedDayLocation)
        .postDelayed({
          wrapper.error = rejectedText
        }, 500L)
    // Approved days are locked, so their locations cannot be picked again.
    requireView().findViewById<TezTextInputEditText>(R.id.selectedDayLocation).isEnabled = !isApproved
    requireView().findViewById<TezTextInputEditText>(R.id.selectedDayLocation)
        .setCompoundDrawablesWithIntrinsicBounds(0, 0, getDrawableIconByStatus(item), 0)

    // The selection is rebuilt from the day's items, so the picker opens with the current
    // locations passed in getExtras.
    selectedSalesLocation?.clear()
    beatPlanAreaItem?.forEach {
      val locationItem = LocationItem(it.locationName, it.locationId.toString())
      selectedSalesLocation?.add(locationItem)
    }
  }

  @DrawableRes
  private fun getDrawableIconByStatus(beatPlanAreaItem: BeatPlanAreaItem?): Int {
    if (beatPlanAreaItem == null) return 0
    return if (beatPlanAreaItem.isApproved) {
      R.drawable.ic_tick_round
    } else {
      if (beatPlanAreaItem.isRejected) {
        R.drawable.ic_remove_circle_black_24dp
      } else {
        if (beatPlanAreaItem.isPending) {
          R.drawable.ic_pending
        } else {
          0
        }
      }
    }
  }

  /**
   * Limits the selectable range to the plan's start and end dates, with each split into year,
   * month and day strings.
   */
  private fun initCalendar(
    splitStartDate: List<String>,
    splitEndDate: List<String>
  ) {
    requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
        .state()
        .edit()
        .setMinimumDate(getCalendarDay(splitStartDate[0], splitStartDate[1], splitStartDate[2]))
        .setMaximumDate(getCalendarDay(splitEndDate[0], splitEndDate[1], splitEndDate[2]))
        .commit()
  }

  /**
   * Converts a 1-based month string to CalendarDay's 0-based month: "03" gives 2. Non-numeric
   * parts throw NumberFormatException.
   */
  private fun getCalendarDay(year: String, month: String, day: String): CalendarDay {
    return CalendarDay.from(year.toInt(), month.toInt() - 1, day.toInt())
  }

  override fun onDestroy() {
    super.onDestroy()
    viewModel.onDestroy(this)
  }


  /**
   * Draws a dot of the given color under each day that is in the date set.
   */
  inner class EventDecorator(
    private val color: Int,
    dates: Collection<CalendarDay>
  ) : DayViewDecorator {
    /**
     * Copied into a HashSet so the contains check in shouldDecorate is a hash lookup.
     */
    private val dates = HashSet<CalendarDay>(dates)
    override fun shouldDecorate(day: CalendarDay): Boolean {
      return dates.contains(day)
    }

    override fun decorate(view: DayViewFacade) {
      val dotSpan = DotSpan(10f, color)
      view.addSpan(dotSpan)
    }
  }

  /**
   * Collects the dates of all rejected items and adds one red-dot decorator for them.
   */
  private fun decorateRejectedDays(beatPlanArea: List<BeatPlanAreaItem>?) {
    val dates: MutableList<CalendarDay> = ArrayList()
    // status 3 marks a rejected day
    beatPlanArea?.filter { it.status == 3 }
        ?.forEach {
          val splitStartDate: List<String>? = it.date?.split("-")
          if (splitStartDate != null) {
            val date = getCalendarDay(splitStartDate[0], splitStartDate[1], splitStartDate[2])
            dates.add(date)
          }
        }
    requireView().findViewById<MaterialCalendarView>(R.id.calendarView).addDecorator(
        EventDecorator(
            ContextCompat.getColor(requireContext(), R.color.colorRed400),
            dates))
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // Only a successful result with request code 100 updates the day; a cancel keeps the previous
    // selection and form.
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == 100) {
        selectedSalesLocation = data?.getParcelableArrayListExtra("intent_extra_key_1")
        controlForms(updateArea())
      }
    }

  }

  /**
   * Passes the current selection to the picker under the key that onActivityResult reads back.
   */
  private fun getExtras(): Bundle {
    val bundle = Bundle()
    bundle.putParcelableArrayList("intent_extra_key_1", selectedSalesLocation)
    return bundle
  }

  /**
   * This constant is passed to the view model with every submission.
   */
  private fun getRemoteAction(): Int {
    return 1
  }

  companion object {
    /**
     * Stores the plan id under the argument key that fetchRemoteData and sendBeatPlan read.
     */
    fun newInstance(beatPlanId: Int): NewBeatPlanFragment {
      val fragment = NewBeatPlanFragment()
      val bundle = Bundle()
      bundle.putInt("intent_extra_key_1", beatPlanId)
      fragment.arguments = bundle
      return fragment
    }
  }
}
