/*
 * Shows a sales officer's beat plan on a month calendar and lets the locations of a rejected day
 * be picked again and sent back. The plan is fetched with the id from the fragment arguments. When
 * the view model delivers it, the calendar is limited to the plan's start and end dates, today is
 * selected, and days with status 3 get a red dot. Selecting a day looks up that day's area
 * entries, fills the labels and copies the entries into selectedSalesLocation. The edit button
 * opens the location picker with that list. The picker's result replaces the list and is sent as
 * an update; on success it is merged into the cached plan and shown again.
 */
package com.lorriro.tez.screen.ui.general.editbeatplan

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.spans.DotSpan
import com.lorriro.tez.R
import com.lorriro.tez.model.BeatPlan
import com.lorriro.tez.model.BeatPlanAreaItem
import com.lorriro.tez.model.LocationItem
import com.lorriro.tez.model.NewBeatPlanRequest
import com.lorriro.tez.screen.activity.general.PickSalesLocationActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.DateUtil
import com.lorriro.tez.util.PrefHelper
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezButton
import com.lorriro.tez.widget.TezTextView

class EditBeatPlanFragment : TezFragment(), View.OnClickListener {

    /**
     * Created in onCreate, so it already exists when onViewCreated registers the observers and
     * starts the first fetch.
     */
    private lateinit var viewModel: EditBeatPlanViewModel
    /**
     * Holds the locations of the selected day. controlForms clears and refills it from the day's
     * entries, onActivityResult replaces it with the picker's result, and updatePlan and
     * updateArea read it. It is nullable because the picker result may come back without the
     * extra.
     */
    private var selectedSalesLocation: ArrayList<LocationItem>? = arrayListOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.edit_beat_plan_fragment, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(EditBeatPlanViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        registerListeners()
        registerObservables()
        // Runs each time a view is created, so every new view fetches the plan again.
        fetchRemoteData()
    }

    private fun registerListeners() {
        requireView().findViewById<FloatingActionButton>(R.id.editBeatPlan).setOnClickListener(this)
        requireView().findViewById<TezButton>(R.id.lookUpButton).setOnClickListener(this)
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView).setOnDateChangedListener { _, calendarDay, _ ->
            onDayChange(calendarDay)
        }
    }

    private fun onDayChange(calendarDay: CalendarDay) {
        requireView().findViewById<TezTextView>(R.id.selectedDayLocation).text = null
        val beatPlanArea = getAreaByDay(calendarDay)
        controlForms(beatPlanArea)
    }

    /**
     * Searches only the first plan in the response, matching entries whose date string equals the
     * selected day formatted as yyyy-MM-dd. It returns a new list, so adding to or removing from
     * the result leaves the plan's own list untouched. It returns null, not an empty list, when
     * nothing matches or when no response has arrived yet.
     */
    private fun getAreaByDay(calendarDay: CalendarDay): MutableList<BeatPlanAreaItem>? {
        val selectedDate = getServerFormatDate(calendarDay)
        val beatPlanResponse = viewModel.beatPlanResponse.value
        val beatPlan = beatPlanResponse?.firstOrNull()
        val area = beatPlan?.beatPlanArea?.filter {
            it.date == selectedDate
        }
        return if (area != null && area.isNotEmpty()) {
            return area.toMutableList()
        } else null
    }

    private fun registerObservables() {
        // A non-empty list makes its first plan drive the calendar. An empty list shows the
        // no-items message instead.
        viewModel.beatPlanResponse.observe(this) { t ->
            if (t.isNotEmpty()) {
                lookUpCompleted()
                prepareCalendarView(t.first())
            } else {
                showLookUpMessage(getString(R.string.label_no_items))
            }
        }
        viewModel.beatPlanError.observe(this) { t ->
            showLookUpMessage(t.message, true)
            hideLoading()
        }
        // After an update succeeds, the picked locations are merged into the cached plan for the
        // selected day. The merged list then redraws the labels and refills selectedSalesLocation.
        viewModel.updatePlanResponse.observe(this) { t ->
            controlForms(updateArea())
            hideLoading()
            activity?.toast(t.message)
        }

        viewModel.updatePlanError.observe(this) { t ->
            hideLoading()
            showAlertMessage(t.message)
        }
    }

    /**
     * Brings the cached plan's entries for the selected day in line with selectedSalesLocation.
     * Picked locations that the day lacks are added to both the day copy and the plan's list, and
     * day entries that are no longer picked are removed from both. For example, a day with A and B
     * and a pick of B and C first becomes A, B, C and then B, C. A selected date is required,
     * because the !! throws without one.
     */
    private fun updateArea(): MutableList<BeatPlanAreaItem>? {
        val beatPlanResponse = viewModel.beatPlanResponse.value
        val beatPlan = beatPlanResponse?.first()
        val selectedDay = requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
        val selectedDate = selectedDay.selectedDate!!
        val beatPlanAreaItem = getAreaByDay(selectedDate)
        // Add picked locations that the selected day does not have yet
        selectedSalesLocation?.forEach { sl ->
            if (beatPlanAreaItem?.any { it.locationId.toString() == sl.locationId } != true) {
                // The new entry is built from the picked id, the selected date in server format
                // and the picked name, with null and 0 for the remaining two fields.
                val newBeatPlanAreaItem = BeatPlanAreaItem(
                    sl.locationId,
                    getServerFormatDate(requireView().findViewById<MaterialCalendarView>(R.id.calendarView).selectedDate),
                    sl.locationName,
                    null,
                    0
                )
                // When the day had no entries, getAreaByDay gave null, so this add is skipped
                // while the plan's list still receives the entry.
                beatPlanAreaItem?.add(newBeatPlanAreaItem)
                beatPlan?.beatPlanArea?.add(newBeatPlanAreaItem)
            }
        }

        // Drop day entries whose location is no longer picked
        beatPlanAreaItem?.let { item ->
            item.listIterator().run {
                while (hasNext()) {
                    val beatPlanAreaDay = next()
                    val any = selectedSalesLocation?.any { item -> item.locationId == beatPlanAreaDay.locationId }
                    if (any != true) {
                        beatPlan?.beatPlanArea?.let {
                            // The day list is a copy, so the same entry has to be found in the
                            // plan's own list, by location id and selected date, before it can be
                            // removed there.
                            val indexOf = it.indexOfFirst { bpa ->
                                bpa.locationId == beatPlanAreaDay.locationId && bpa.date == getServerFormatDate(
                                    requireView().findViewById<MaterialCalendarView>(R.id.calendarView).selectedDate
                                )
                            }
                            // Both removals happen only when the plan holds the entry; otherwise
                            // the entry also stays in the returned day list.
                            if (indexOf != -1) {
                                remove()
                                it.removeAt(indexOf)
                            }
                        }
                    }
                }
            }
        }

        return beatPlanAreaItem
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.lookUpButton -> fetchRemoteData()
            R.id.editBeatPlan -> {
                // isSelectedDateBefore compares with today, so today and later days open the
                // picker and only earlier days are refused.
                if (isSelectedDateBefore()) {
                    activity!!.toast(getString(R.string.warning_past_date_plan_send))
                } else {
                    // extras passes the current selectedSalesLocation to the picker. The picked
                    // list comes back through onActivityResult.
                    PickSalesLocationActivity.startActivityForResult(this, extras)
                }
            }
        }
    }

    private fun isSelectedDateBefore(): Boolean {
        val selectedDate = requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
        val selectedDay = selectedDate.selectedDate!!
        return selectedDay.isBefore(CalendarDay.today())
    }

    private fun updatePlan() {
        showLoading()
        // The list is new, but it holds the same LocationItem objects, so blanking an id below
        // also changes that item inside selectedSalesLocation. Ids that are null or not whole
        // numbers become "": "12" stays "12", while "A12" becomes "".
        val newSales = selectedSalesLocation!!.let { it1 ->
            ArrayList<LocationItem>().apply {
                addAll(it1)
                // Non-numeric location ids are sent as empty
                forEach { l ->
                    l.locationId?.toIntOrNull().let {
                        if (it == null) l.locationId = ""
                    }
                }
            }
        }
        val selectedDate = getServerFormatDate(requireView().findViewById<MaterialCalendarView>(R.id.calendarView).selectedDate)
        val user = PrefHelper.getUser(requireContext())
        val salesOfficerId = user?.id
        // This is the same argument value that fetchRemoteData sends as a string. The cast needs
        // an Int, which is what newInstance stores.
        val soBeatId = getExtraData("intent_extra_key_1") as Int
        val beatPlanRequest = NewBeatPlanRequest(
            selectedDate,
            salesOfficerId,
            soBeatId,
            newSales
        )
        viewModel.updateBeatPlan(beatPlanRequest)
    }

    /**
     * Zero-padded to yyyy-MM-dd, the same form as the plan's date strings. CalendarDay counts months
     * from 0, so year 7, month 2 and day 9 give "0007-03-09".
     */
    private fun getServerFormatDate(selectedDate: CalendarDay?) =
        String.Companion.format("%04d-%02d-%02d", selectedDate?.year, selectedDate?.month?.plus(1), selectedDate?.day)

    private fun fetchRemoteData() {
        startLookUp()
        // The argument is converted with toString, so an id of 42 from newInstance is requested as
        // "42".
        viewModel.getActiveBeatPlan(getExtraData("intent_extra_key_1").toString())
    }

    /**
     * Today's entries fill the labels first, whatever the plan range is. The calendar's top bar is
     * hidden, so monthText, built from the start date with DateUtil using the patterns yyyy-MM-dd
     * and MMMM, is the only month title.
     */
    private fun prepareCalendarView(beatPlan: BeatPlan) {
        val today = CalendarDay.today()
        val beatPlanAreaItem = getAreaByDay(today)
        controlForms(beatPlanAreaItem)
        val startDate = beatPlan.startDate?.split("-")
        val endDate = beatPlan.endDate?.split("-")
        val monthText = requireView().findViewById<TezTextView>(R.id.monthText)
        beatPlan.startDate?.let { monthText.text = DateUtil.convertedDate("yyyy-MM-dd", "MMMM", it) }
        val calendarView = requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
        calendarView.setTopbarVisible(false)
        // Both dates must split on "-" into at least three numeric parts for initCalendar;
        // otherwise the index or toInt throws.
        if (startDate != null && endDate != null) {
            requireView().findViewById<TezTextView>(R.id.planStartDate).text =
                beatPlan.startDate
            requireView().findViewById<TezTextView>(R.id.planEndDate).text =
                beatPlan.endDate
            requireView().findViewById<MaterialCalendarView>(R.id.calendarView).apply {
                // Selecting today here gives updateArea and isSelectedDateBefore a date for their
                // !! when the plan has both dates.
                selectedDate = CalendarDay.today()
            }
            initCalendar(startDate, endDate)
        }

        decorateRejectedDays(beatPlan.beatPlanArea)
    }

    /**
     * The rejection flag, reason and status icon come from the first entry only, while the names
     * of all entries are joined with ", ". The edit button is enabled only when that first entry
     * is rejected. The method ends by rebuilding selectedSalesLocation from the entries, or
     * leaving it empty when the list is null.
     */
    private fun controlForms(beatPlanAreaItem: List<BeatPlanAreaItem>?) {
        val planArea = beatPlanAreaItem?.firstOrNull()
        var isRejected = false
        planArea?.let {
            isRejected = planArea.isRejected
        }
        val areaNames = beatPlanAreaItem?.joinToString { it.locationName.toString() }
        requireView().findViewById<TezTextView>(R.id.selectedDayLocation).text = areaNames ?: getString(R.string.warning_location_no_set)
        requireView().findViewById<TezTextView>(R.id.rejectedReason).text = if (isRejected) getString(R.string.label_rejected_reason, planArea?.reason) else null
        requireView().findViewById<FloatingActionButton>(R.id.editBeatPlan).isEnabled = isRejected && beatPlanAreaItem != null
        requireView().findViewById<TezTextView>(R.id.selectedDayLocation).run {
            // A resource id of 0 in this call means no drawable, which is what
            // getDrawableIconByStatus returns when no flag matches.
            setCompoundDrawablesWithIntrinsicBounds(0, 0, getDrawableIconByStatus(planArea), 0)
        }
        selectedSalesLocation?.clear()
        beatPlanAreaItem?.forEach {
            val selectedLocationItem = LocationItem(it.locationName, it.locationId.toString())
            selectedSalesLocation?.add(selectedLocationItem)
        }
    }

    @DrawableRes
    private fun getDrawableIconByStatus(beatPlanAreaItem: BeatPlanAreaItem?): Int {
        // The flags are checked in order, so an entry flagged both approved and rejected shows the
        // tick.
        return when {
            beatPlanAreaItem?.isApproved == true -> {
                R.drawable.ic_tick_round
            }
            beatPlanAreaItem?.isRejected == true -> {
                R.drawable.ic_remove_circle_black_24dp
            }
            beatPlanAreaItem?.isPending == true -> {
                R.drawable.ic_pending
            }
            else -> 0
        }
    }

    /**
     * Each list holds year, month and day strings, and getCalendarDay shifts the month to the
     * zero-based form.
     */
    private fun initCalendar(startDate: List<String>, endDate: List<String>) {
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView).state().edit()
            .setMinimumDate(getCalendarDay(startDate[0], startDate[1], startDate[2]))
            .setMaximumDate(getCalendarDay(endDate[0], endDate[1], endDate[2]))
            .commit()
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy(this)
    }

    /**
     * For example, "0007", "03" and "09" give CalendarDay.from(7, 2, 9), the reverse of
     * getServerFormatDate.
     */
    private fun getCalendarDay(year: String, month: String, dayOfMonth: String) =
        CalendarDay.from(year.toInt(), month.toInt() - 1, dayOfMonth.toInt())

    /**
     * Entries with status 3 and a non-null date get a dot, and their dates must split into three
     * numeric parts. Each call adds one more decorator and none are removed here, so repeated
     * lookups stack decorators on the same calendar.
     */
    private fun decorateRejectedDays(beatPlanArea: List<BeatPlanAreaItem>?) {
        val daysToDecorate: ArrayList<CalendarDay> = arrayListOf()
        beatPlanArea?.let {
            it.filter {
                it?.status == 3
            }.forEach {
                val date = it?.date?.split("-")
                date?.let { d ->
                    val calendarDay = getCalendarDay(d[0], d[1], d[2])
                    daysToDecorate.add(calendarDay)
                }
            }
        }

        val decorator = EventDecorator(
            ContextCompat.getColor(
                requireContext(),
                R.color.colorRed400
            ),
            daysToDecorate
        )
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
            .addDecorator(decorator)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only OK results with request code 100 are handled. The returned list replaces
        // selectedSalesLocation and is shown before the update is sent, so the label shows the
        // pick while loading.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            selectedSalesLocation = data?.getParcelableArrayListExtra("intent_extra_key_1")
            val list = selectedSalesLocation?.joinToString { it.locationName.toString() }
            requireView().findViewById<TezTextView>(R.id.selectedDayLocation).text = list
            updatePlan()
        }
    }

    inner class EventDecorator(private val color: Int, dates: Collection<CalendarDay>) :
        DayViewDecorator {

        /**
         * Copied into a HashSet so that shouldDecorate, which is called for each visible day, is a
         * hash lookup relying on CalendarDay equality.
         */
        private val dates: HashSet<CalendarDay> = HashSet(dates)

        override fun shouldDecorate(day: CalendarDay): Boolean {
            return dates.contains(day)
        }

        override fun decorate(view: DayViewFacade) {
            // Adds a dot of radius 10 in the given colour to the day.
            view.addSpan(DotSpan(10f, color))
        }
    }

    /**
     * Built fresh on every read, so it carries the current selectedSalesLocation under the same
     * key that onActivityResult reads back.
     */
    private val extras: Bundle
        get() {
            val bundle = Bundle()
            bundle.putParcelableArrayList("intent_extra_key_1", selectedSalesLocation)
            return bundle
        }

    companion object {

        /**
         * Stores the id under the key read by both fetchRemoteData and updatePlan.
         */
        fun newInstance(beatPlanId: Int): EditBeatPlanFragment {
            val f = EditBeatPlanFragment()
            val args = Bundle()
            args.putInt("intent_extra_key_1", beatPlanId)
            f.arguments = args
            return f
        }

    }

}
