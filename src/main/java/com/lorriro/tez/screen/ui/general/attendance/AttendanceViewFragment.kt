/*
 * Shows a month calendar of a user's attendance, leave and regularization records, and the
 * check-in, check-out and leave or regularization details of a picked day. A month change or the
 * look-up button calls fetchRemoteData, which asks the view model for that year and one-based
 * month. The attendanceResponse observer then clears and rebuilds coloured dot decorators from the
 * response. Picking a day reads the latest value of attendanceResponse to find that day's
 * attendance record and leave or regularization item, and onDayChange runs the form methods in a
 * fixed order so later ones override visibilities set by earlier ones. Dates move between
 * CalendarDay with a zero-based month, server strings "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss", and
 * one-based month strings passed to getCalendarDay.
 */
package com.lorriro.tez.screen.ui.general.attendance

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.spans.DotSpan
import com.lorriro.tez.R
import com.lorriro.tez.model.AttendanceX
import com.lorriro.tez.model.LeaveRegularization
import com.lorriro.tez.screen.activity.general.RegularizationActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.DateUtil
import com.lorriro.tez.util.Util
import kotlinx.android.synthetic.main.attendance_view_fragment.view.*
import java.time.LocalDate
import java.util.Calendar
import java.util.HashSet
import java.util.Locale

/**
 * Implements View.OnClickListener itself, so one onClick handles both the look-up button and the
 * wrong-date button, told apart by view id.
 */
class AttendanceViewFragment : TezFragment(), View.OnClickListener {

    /**
     * Assigned in onCreate, so it exists before onViewCreated registers the observers; onDestroy
     * checks that it is initialized before using it.
     */
    private lateinit var viewModel: AttendanceViewModel
    /**
     * Month last passed to fetchRemoteData; it stays uninitialized until the first fetch, which is
     * why onClick tests isInitialized before reading it.
     */
    private lateinit var mSelectedCalendarDay: CalendarDay

    companion object {
        fun newInstance(): AttendanceViewFragment = AttendanceViewFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.attendance_view_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the view model and the responses it holds survive
        // configuration changes of the fragment.
        viewModel = ViewModelProviders.of(this).get(AttendanceViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // registerListeners calls requireView(), which throws before onCreateView has returned a
        // view, so registration has to happen here.
        registerListeners()
        registerObservables()

        // The maximum date is built from the current year plus one, the current month shifted from
        // Calendar's zero-based value to the one-based value getCalendarDay takes, and the last day of the
        // current month. For example, on 2024-03-10 this gives 2025-03-31, so the calendar allows
        // navigating up to a year ahead.
        val currentDate = Calendar.getInstance(Locale.getDefault())
            .let {
                getCalendarDay(
                    (it[Calendar.YEAR] + 1).toString(),
                    (it[Calendar.MONTH] + 1).toString(),
                    it.getActualMaximum(Calendar.DAY_OF_MONTH).toString()
                )
            }
        // Only the maximum date is set on the calendar state here.
        initCalendar(currentDate)
    }

    // Show or hide regularization status according to the selected day's regularization item
    private fun controlRegularizationForm(
        regularizationItem: LeaveRegularization?,
        attendanceItem: AttendanceX?
    ) {
        // Runs after controlLeaveNotifier in onDayChange, so when it matches it overrides the
        // visibilities set there; a non-null item that is not a regularization with a status
        // leaves the views as the earlier calls left them.
        if (regularizationItem != null) {
            // The type is compared with a string resource, while controlLeaveNotifier compares it
            // with the literal "Leave"; an item matching neither keeps the layout set by
            // controlForms.
            if (regularizationItem.type == this.getString(R.string.regularization)
                && regularizationItem.status != null
            ) {
                requireView().leaveNotifier.visibility = View.GONE
                requireView().regularizationStatus.visibility = View.VISIBLE
                requireView().leaveStatus.visibility = View.GONE
                // INVISIBLE rather than GONE keeps the attendance notifier's space in the layout,
                // so the views around it do not shift.
                requireView().attendanceNotifier.visibility = View.INVISIBLE

                requireView().selectedDayRegularizationReason.setText(regularizationItem.reason)
                requireView().selectedDayRegularizationType.setText(regularizationItem.option_type)
                requireView().selectedDayRegularizationStatus.setText(regularizationItem.status)
            }
        } else {
            // With no item for the day, only the attendance notifier is shown.
            // controlLeaveNotifier sets the same state for null, so the result does not depend on
            // which of the two runs last.
            requireView().leaveNotifier.visibility = View.GONE
            requireView().leaveStatus.visibility = View.GONE
            requireView().regularizationStatus.visibility = View.GONE
            requireView().attendanceNotifier.visibility = View.VISIBLE
        }
    }

    // Show or hide notifier layout if date selected is on leave and attendance not marked
    //Show or hide check in info if date selected is on leave but attendance marked
    private fun controlLeaveNotifier(
        leaveItem: LeaveRegularization?,
        attendanceItem: AttendanceX?
    ) {
        // An item of another type, or a Leave with a null status, changes nothing here and is left
        // to controlRegularizationForm.
        if (leaveItem != null) {
            if (leaveItem.type == "Leave" && leaveItem.status != null) {
                requireView().regularizationStatus.visibility = View.GONE
                // A Rejected or Pending leave is not shown as leave. With no check-in, the leave
                // notifier and the attendance notifier show together; with a check-in, the plain
                // attendance view is kept.
                if (leaveItem.status == "Rejected" || leaveItem.status == "Pending") {
                    if (attendanceItem?.check_in == null) {
                        requireView().leaveNotifier.visibility = View.VISIBLE
                        requireView().onLeaveText.text = this.getString(R.string.label_leave_status)
                        requireView().attendanceNotifier.visibility = View.VISIBLE
                        requireView().leaveStatus.visibility = View.GONE
                    } else {
                        requireView().leaveNotifier.visibility = View.GONE
                        requireView().leaveStatus.visibility = View.GONE
                        requireView().regularizationStatus.visibility = View.GONE
                        requireView().attendanceNotifier.visibility = View.VISIBLE
                    }
                } else {
                    // Any other status, such as Approved, hides the notifier and shows the leave
                    // details instead.
                    requireView().leaveNotifier.visibility = View.GONE
                    controlApprovedLeaveStatus(leaveItem)
                }
            }
        } else {
            requireView().leaveNotifier.visibility = View.GONE
            requireView().leaveStatus.visibility = View.GONE
            requireView().regularizationStatus.visibility = View.GONE
            requireView().attendanceNotifier.visibility = View.VISIBLE
        }
    }

    /**
     * Called only for a Leave item whose status is neither Rejected nor Pending.
     */
    private fun controlApprovedLeaveStatus(leaveItem: LeaveRegularization) {
        requireView().leaveStatus.visibility = View.VISIBLE
        requireView().attendanceNotifier.visibility = View.INVISIBLE
        requireView().selectedDayLeaveReason.setText(leaveItem.reason)
        requireView().selectedDayLeaveType.setText(leaveItem.option_type)
        requireView().selectedDayLeaveStatus.setText(leaveItem.status)
    }

    //Find the leave or regularization item of the selected date
    private fun getLeavesByDay(calendarDay: CalendarDay): LeaveRegularization? {
        // This looks up items in the most recently delivered response, and finds nothing if
        // attendanceResponse holds no value yet. The stored dates are normalised to
        // "yyyy-MM-dd" so that the selected day string can be compared against the range.
        val date = getServerFormatDate(calendarDay)
        val response = viewModel.attendanceResponse.value ?: return null
        // find returns the first item whose range covers the day, whether it is a leave or a
        // regularization, so with overlapping items the order in the response decides which one is
        // shown.
        return response.leave_regularization.find {
            val from = DateUtil.convertedDate("yyyy-MM-dd", "yyyy-MM-dd", it.date ?: "")
            // If converting to_date gives an empty string, the range falls back to the start day
            // alone.
            val to = DateUtil.convertedDate("yyyy-MM-dd", "yyyy-MM-dd", it.to_date).ifEmpty { from }
            // The string range works because yyyy-MM-dd sorts in date order: "2024-03-05" lies in
            // "2024-03-04".."2024-03-06". An empty start is rejected, because a range starting at
            // "" would also match every earlier day.
            from.isNotEmpty() && date in from..to
        }
    }

    //Find the attendance item of the selected date
    private fun getAttendanceByDay(calendarDay: CalendarDay): AttendanceX? {
        // The check-in time is cut to its date part, so "2024-03-07 09:15:00" matches the selected
        // day "2024-03-07"; the first matching record wins when a day has several.
        val date = getServerFormatDate(calendarDay)
        val response = viewModel.attendanceResponse.value ?: return null
        return response.attendance.find {
            DateUtil.convertedDate(
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd",
                it.check_in ?: ""
            ) == date
        }
    }

    private fun registerListeners() {
        requireView().lookUpButton.setOnClickListener(this)
        requireView().reportInWrongDate.setOnClickListener(this)

        // A day tap only updates the detail views from data already loaded and starts no request.
        requireView().calendarView.setOnDateChangedListener { _, calendarDay, _ ->
            onDayChange(calendarDay)
        }

        // Fetch remote if user changes month
        requireView().calendarView.setOnMonthChangedListener { _, calendarDay ->
            fetchRemoteData(calendarDay)
        }
    }

    /**
     * The order matters. resetTimeField clears the previous day's text and icons, controlForms
     * fills in the times, and then controlLeaveNotifier and controlRegularizationForm set
     * visibilities, with the later call winning where both touch a view.
     */
    private fun onDayChange(calendarDay: CalendarDay) {
        resetTimeField()
        val selectedDayAttendanceItem = getAttendanceByDay(calendarDay)
        val selectedDayLeaveRegularizationItem = getLeavesByDay(calendarDay)
        controlForms(selectedDayAttendanceItem)
        controlLeaveNotifier(selectedDayLeaveRegularizationItem, selectedDayAttendanceItem)
        controlRegularizationForm(selectedDayLeaveRegularizationItem, selectedDayAttendanceItem)
        requireView().focusableView.requestFocus()
    }

    private fun registerObservables() {
        // Observers are bound to the fragment's lifecycle. Every response replaces the existing
        // decorators with new ones for the fetched month.
        viewModel.attendanceResponse.observe(this, Observer {
            // On success, lookUpCompleted runs before the decorators are rebuilt; the error
            // observer shows the message and calls hideLoading instead.
            lookUpCompleted()
            // Dots for every day, including days outside the fetched month, are replaced, since
            // prepareCalendarView removes all decorators first.
            prepareCalendarView(it.attendance, it.leave_regularization)
        })
        viewModel.attendanceError.observe(this, Observer {
            // The true flag marks the look-up message as an error, and the calendar keeps the dots
            // of the last successful response.
            showLookUpMessage(it.message, true)
            hideLoading()
        })
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.lookUpButton -> {
                // This reloads the month that was last requested through fetchRemoteData, which is
                // what sets mSelectedCalendarDay, or the shown month if none was requested yet.
                fetchRemoteData(
                    if (this::mSelectedCalendarDay.isInitialized) mSelectedCalendarDay
                    else requireView().calendarView.currentDate
                )
            }
            R.id.reportInWrongDate -> {
                // activity!! throws if the fragment is not attached to an activity at click time.
                // RegularizationActivity is started with no extras.
                activity!!.startActivity(Intent(activity, RegularizationActivity::class.java))
            }
        }
    }

    /**
     * CalendarDay's month is zero-based, so one is added. For example, year 2024, month 2, day 7
     * gives "2024-03-07".
     */
    private fun getServerFormatDate(selectedDate: CalendarDay?): String {
        // Zero-padding to widths of 4, 2 and 2 digits matches the server date strings, which the
        // string range comparison in getLeavesByDay depends on.
        return String.format(
            "%04d-%02d-%02d",
            selectedDate?.year,
            selectedDate?.month?.plus(1),
            selectedDate?.day
        )
    }

    private fun fetchRemoteData(calendarDay: CalendarDay) {
        // Detail fields are cleared first, so a day from the previous month is not shown while the
        // new month loads.
        resetTimeField()
        startLookUp()
        // The month is sent one-based: March, month 2 in CalendarDay, is requested as 3.
        viewModel.getAttendanceDetails(calendarDay.year, calendarDay.month + 1)
        // Stored after the request so the look-up button can repeat it.
        mSelectedCalendarDay = calendarDay
        // The logged month is the zero-based CalendarDay value, not the one sent.
        Log.d(
            AttendanceViewFragment::class.java.name,
            "${calendarDay.year} : ${calendarDay.month}"
        )
    }

    private fun resetTimeField() {
        // Clears the check-in and check-out texts and their end icons and hides the leave
        // notifier; the other status panels are left to the control methods.
        requireView().leaveNotifier.visibility = View.GONE
        requireView().selectedDayLocation.setText(null)
        requireView().selectedDayLoc.setText(null)
        // Zero on every side removes the status icon that controlForms sets.
        requireView().selectedDayLocation.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        requireView().selectedDayCheckOutLoc.setText(null)
        requireView().selectedDayCheckOut.setText(null)
        requireView().selectedDayCheckOut.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        requireView().selectedDayDuration.setText(null)
    }


    //Init calendar decorators on response receive
    private fun prepareCalendarView(
        attendanceList: List<AttendanceX>,
        leaveRegularization: List<LeaveRegularization>
    ) {
        // Removing first keeps the dots of an earlier response from stacking with the new ones.
        requireView().calendarView.removeDecorators()
        // Marked days are added before leave days; a day found in several lists gets one decorator
        // from each list.
        decorateMarkedDays(attendanceList)
        decorateLeaveDays(leaveRegularization, attendanceList)
    }


    /**
     * The annotation silences the lint check for the java.time calls below, which need API level
     * 26 or library desugaring.
     */
    @SuppressLint("NewApi")
    private fun decorateLeaveDays(
        leaveRegularization: List<LeaveRegularization>?,
        attendanceList: List<AttendanceX>?
    ) {
        // Each list becomes one decorator: approved leave red, pending leave amber, check-in days
        // that coincide with a leave item green, weekly off purple, holiday sky blue.
        val leaveCalendarDayList: ArrayList<CalendarDay> = arrayListOf()
        val leavePendingCalendarDayList: ArrayList<CalendarDay> = arrayListOf()
        val leaveCalendarDayListRegularization: ArrayList<CalendarDay> = arrayListOf()
        val weeklyOffCalendarDate: ArrayList<CalendarDay> = arrayListOf()
        val holidayCalendarDate: ArrayList<CalendarDay> = arrayListOf()
        // With attendance records, every leave item is checked against every record, so the same
        // day is usually added many times; the HashSet in EventDecorator collapses the duplicates.
        if (!attendanceList.isNullOrEmpty()) {
            attendanceList.forEach { attendanceX ->
                leaveRegularization!!.forEach {
                    val isPending = it.status
                    val dateLeave = it.date
                    val split = dateLeave?.split("-")
                    val type = it.type
                    val optionType = it.option_type
                    // Both sides are reduced to dd-MM-yyyy so that a check-in time can be compared
                    // with a leave date.
                    val dateFromAttendance = DateUtil
                        .convertedDate(
                            "yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy",
                            attendanceX.check_in
                        )
                    val dateFromLeave = DateUtil
                        .convertedDate("yyyy-MM-dd", "dd-MM-yyyy", it.date)
                    // Items with a null date are skipped; the split result is used only for this
                    // null test.
                    if (split != null) {
                        // The comparison is per record: a leave item on a check-in day goes to the
                        // green list for that record, yet it is still classified by type and
                        // status for every other record in the loop.
                        if (dateFromAttendance != dateFromLeave) {

                            // An approved Leave is expanded day by day from date to to_date
                            // inclusive, so 2024-03-04 to 2024-03-06 gives three red days.
                            // LocalDate.parse needs ISO yyyy-MM-dd strings for both ends and
                            // throws otherwise.
                            if (type == "Leave" && isPending == "Approved") {
                                var date3 = LocalDate.parse(it.date)
                                val date4 = LocalDate.parse(it.to_date)

                                var datesBetween: MutableList<LocalDate> = mutableListOf()
                                while (!date3.isAfter(date4)) {
                                    datesBetween.add(date3)
                                    date3 = date3.plusDays(1)
                                }
                                datesBetween.forEach {
                                    val dateAsString = it.toString()
                                    // LocalDate.toString is "yyyy-MM-dd", so the parts are year,
                                    // month and day. The month is one-based, as getCalendarDay
                                    // takes it.
                                    val split1 = dateAsString.split("-")
                                    leaveCalendarDayList.add(
                                        getCalendarDay(
                                            split1[0],
                                            split1[1],
                                            split1[2].substringBefore(
                                                " "
                                            )
                                        )
                                    )
                                }

                            }
                            // Pending items that are neither week off nor holiday are expanded the
                            // same way, but a day equal to this record's check-in goes to the
                            // green list instead of amber. The status is compared with a string
                            // resource here and with the literal "Approved" above.
                            if (isPending == this.getString(R.string.status_pending)
                                && optionType != this.getString(R.string.regular_type_week_off)
                                && optionType != this.getString(R.string.regular_type_holiday)
                            ) {

                                var date3 = LocalDate.parse(it.date)
                                val date4 = LocalDate.parse(it.to_date)

                                var datesBetween: MutableList<LocalDate> = mutableListOf()
                                while (!date3.isAfter(date4)) {
                                    datesBetween.add(date3)
                                    date3 = date3.plusDays(1)
                                }
                                datesBetween.forEach {
                                    val dateAsString = it.toString()
                                    val split1 = dateAsString.split("-")
                                    val dateFromLeave2 = DateUtil
                                        .convertedDate("yyyy-MM-dd", "dd-MM-yyyy", it.toString())
                                    if (dateFromAttendance != dateFromLeave2) {
                                        leavePendingCalendarDayList.add(
                                            getCalendarDay(
                                                split1[0],
                                                split1[1],
                                                split1[2].substringBefore(" ")
                                            )
                                        )
                                    } else {
                                        // Built from the check-in string: "2024-03-05 09:00:00"
                                        // splits into "2024", "03" and "05 09:00:00", and
                                        // substringBefore keeps "05".
                                        val split2 = attendanceX.check_in?.split("-")
                                        if (split2 != null) {
                                            leaveCalendarDayListRegularization.add(
                                                getCalendarDay(
                                                    split2[0],
                                                    split2[1],
                                                    split2[2].substringBefore(" ")
                                                )
                                            )
                                        }
                                    }
                                }

                            }
                            // A week off and a holiday mark only their start date; any to_date is
                            // ignored.
                            if (optionType == this.getString(R.string.regular_type_week_off)) {
                                val splitWeeklyOff = it.date?.split("-")
                                if (splitWeeklyOff != null) {
                                    weeklyOffCalendarDate.add(
                                        getCalendarDay(
                                            splitWeeklyOff[0],
                                            splitWeeklyOff[1],
                                            splitWeeklyOff[2].substringBefore(" ")
                                        )
                                    )
                                }
                            }
                            if (optionType == this.getString(R.string.regular_type_holiday)) {
                                val splitHoliday = it.date?.split("-")
                                if (splitHoliday != null) {
                                    holidayCalendarDate.add(
                                        getCalendarDay(
                                            splitHoliday[0],
                                            splitHoliday[1],
                                            splitHoliday[2].substringBefore(" ")
                                        )
                                    )
                                }
                            }

                        } else {
                            // When the leave date equals this record's check-in day, the check-in
                            // day is marked green rather than marked as leave.
                            val splitList = attendanceX.check_in?.split("-")
                            if (splitList != null) {
                                leaveCalendarDayListRegularization.add(
                                    getCalendarDay(
                                        splitList[0],
                                        splitList[1],
                                        splitList[2].substringBefore(" ")
                                    )
                                )
                            }
                        }

                    }
                }
            }
        } else {
            // With no attendance records, the same rules apply without the check-in comparison.
            // leaveRegularization must be non-null here, since !! throws otherwise.
            leaveRegularization!!.forEach {
                val isPending = it.status
                val dateLeave = it.date
                val split = dateLeave?.split("-")
                val type = it.type
                val optionType = it.option_type
                val dateFromLeave = DateUtil
                    .convertedDate("yyyy-MM-dd", "dd-MM-yyyy", it.date)
                if (split != null) {
                    if (type == "Leave" && isPending == "Approved") {
                        var date3 = LocalDate.parse(it.date)
                        val date4 = LocalDate.parse(it.to_date)

                        var datesBetween: MutableList<LocalDate> = mutableListOf()
                        while (!date3.isAfter(date4)) {
                            datesBetween.add(date3)
                            date3 = date3.plusDays(1)
                        }
                        datesBetween.forEach {
                            val dateAsString = it.toString()
                            val split1 = dateAsString.split("-")
                            leaveCalendarDayList.add(
                                getCalendarDay(
                                    split1[0],
                                    split1[1],
                                    split1[2].substringBefore(" ")
                                )
                            )
                        }

                    }
                    if (optionType == this.getString(R.string.regular_type_week_off)) {
                        val splitWeeklyOff = it.date?.split("-")
                        if (splitWeeklyOff != null) {
                            weeklyOffCalendarDate.add(
                                getCalendarDay(
                                    splitWeeklyOff[0],
                                    splitWeeklyOff[1],
                                    splitWeeklyOff[2].substringBefore(" ")
                                )
                            )
                        }
                    }
                    if (optionType == this.getString(R.string.regular_type_holiday)) {
                        val splitHoliday = it.date?.split("-")
                        if (splitHoliday != null) {
                            holidayCalendarDate.add(
                                getCalendarDay(
                                    splitHoliday[0],
                                    splitHoliday[1],
                                    splitHoliday[2].substringBefore(" ")
                                )
                            )
                        }
                    }
                    // Here every pending day goes to amber, because there is no check-in to match
                    // against.
                    if (isPending == this.getString(R.string.status_pending)
                        && optionType != this.getString(R.string.regular_type_week_off)
                        && optionType != this.getString(R.string.regular_type_holiday)
                    ) {

                        var date4 = LocalDate.parse(it.date)
                        val date5 = LocalDate.parse(it.to_date)

                        var datesBetween: MutableList<LocalDate> = mutableListOf()
                        while (!date4.isAfter(date5)) {
                            datesBetween.add(date4)
                            date4 = date4.plusDays(1)
                        }
                        datesBetween.forEach {
                            val dateAsString = it.toString()
                            val split1 = dateAsString.split("-")
                            val dateFromLeave2 = DateUtil
                                .convertedDate("yyyy-MM-dd", "dd-MM-yyyy", it.toString())
                            leavePendingCalendarDayList.add(
                                getCalendarDay(
                                    split1[0],
                                    split1[1],
                                    split1[2].substringBefore(" ")
                                )
                            )
                        }

                    }

                }
            }
        }

        // A decorator is added only for a non-empty list, so a kind of day with no entries adds no
        // dot.
        if (!leaveCalendarDayList.isNullOrEmpty()) {
            requireView().calendarView.addDecorator(
                EventDecorator(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorRed400
                    ), leaveCalendarDayList
                )
            )
        }
        if (!leavePendingCalendarDayList.isNullOrEmpty()) {
            requireView().calendarView.addDecorator(
                EventDecorator(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorAmber400
                    ), leavePendingCalendarDayList
                )
            )
        }
        if (!leaveCalendarDayListRegularization.isNullOrEmpty()) {
            requireView().calendarView.addDecorator(
                EventDecorator(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorGreen100
                    ), leaveCalendarDayListRegularization
                )
            )
        }
        if (!weeklyOffCalendarDate.isNullOrEmpty()) {
            requireView().calendarView.addDecorator(
                EventDecorator(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorPurple
                    ), weeklyOffCalendarDate
                )
            )
        }
        if (!holidayCalendarDate.isNullOrEmpty()) {
            requireView().calendarView.addDecorator(
                EventDecorator(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorSkyBlue
                    ), holidayCalendarDate
                )
            )
        }
    }

    // Update the selected day view when user changes the date
    private fun controlForms(attendance: AttendanceX?) {
        requireView().leaveNotifier.visibility = View.GONE
        // For a non-null record, check_in must be non-null, because the !! below throws otherwise.
        if (attendance != null) {
            val sourceCheckIn = attendance.check_in!!
            val formattedDateCheckIn =
                DateUtil.convertedDate(
                    "yyyy-MM-dd HH:mm:ss",
                    "MMM dd, yyyy HH:mm:ss",
                    sourceCheckIn
                )
            // The check-out text is set only when it is present; resetTimeField cleared it
            // beforehand, so a day without a check-out shows an empty field.
            if (attendance.check_out != null) {
                val sourceCheckOut = attendance.check_out!!
                val formattedDateCheckOut =
                    DateUtil.convertedDate(
                        "yyyy-MM-dd HH:mm:ss",
                        "MMM dd, yyyy HH:mm:ss",
                        sourceCheckOut
                    )
                requireView().selectedDayCheckOut.setText(formattedDateCheckOut)
            }
            requireView().selectedDayLocation.setText(formattedDateCheckIn)
            if (!attendance.check_in.isNullOrEmpty()) {
                if (!attendance.check_out.isNullOrEmpty()) {
                    // The duration is computed from the raw server strings, and "0" is shown when
                    // the check-out is missing or empty.
                    val duration = Util.getDuration(attendance.check_in, attendance.check_out)
                    requireView().selectedDayDuration.setText(duration)
                } else {
                    requireView().selectedDayDuration.setText("0")
                }
            } else {
                // Reached only for an empty check-in string, since a null one has already thrown
                // above.
                requireView().selectedDayDuration.setText("0")
            }
            // A missing location falls back to the no-location message.
            requireView().selectedDayCheckOutLoc.setText(
                attendance.check_out_location ?: getString(R.string.error_no_location_found)
            )
            requireView().selectedDayLoc.setText(
                attendance.location_address ?: getString(R.string.error_no_location_found)
            )
        } else {
            // Without a record, both time fields say attendance was not marked and the duration is
            // cleared.
            requireView().selectedDayLocation.setText(getString(R.string.error_attendance_no_marked))
            requireView().selectedDayCheckOut.setText(getString(R.string.error_attendance_no_marked))
            requireView().selectedDayCheckOutLoc.setText(getString(R.string.error_no_location_found))
            requireView().selectedDayDuration.setText(null)
        }
        // Both time views get the same end icon: a tick when a record exists and a remove sign
        // otherwise.
        requireView().selectedDayLocation.setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            getDrawableIconByStatus(attendance),
            0
        )
        requireView().selectedDayCheckOut.setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            getDrawableIconByStatus(attendance),
            0
        )
    }

    // Init calendar view first time when user enters feature
    private fun initCalendar(calendarDay: CalendarDay) {
        // The change is applied only on commit; no other calendar state is edited here.
        requireView().calendarView.state().edit()
            .setMaximumDate(calendarDay)
            .commit()
    }

    // Get API calendar day from raw string
    private fun getCalendarDay(year: String, month: String, day: String): CalendarDay {
        // The parts must be numeric strings, because toInt throws otherwise. The month given is
        // one-based, CalendarDay's is zero-based.
        return CalendarDay.from(year.toInt(), month.toInt() - 1, day.toInt())
    }

    override fun onDestroy() {
        super.onDestroy()
        // The isInitialized check avoids UninitializedPropertyAccessException if onCreate never
        // assigned viewModel.
        if (this::viewModel.isInitialized) viewModel.onDestroy(this)
    }

    @DrawableRes
    private fun getDrawableIconByStatus(attendance: AttendanceX?): Int = when (attendance) {
        null -> R.drawable.ic_remove_circle_black_24dp
        else -> R.drawable.ic_tick_round
    }

    // Decorate marked attendance days
    private fun decorateMarkedDays(attendanceList: List<AttendanceX>?) {
        val calendarDayList = ArrayList<CalendarDay>()
        // The list must be non-null, since !! throws otherwise. Records without a check-in are
        // skipped; a check-in of "2024-03-07 09:15:00" gives CalendarDay year 2024, month 2, day
        // 7.
        attendanceList!!.forEach {
            val split = it.check_in?.split("-")
            if (split != null) {
                calendarDayList.add(
                    getCalendarDay(
                        split[0],
                        split[1],
                        split[2].substringBefore(" ")
                    )
                )
            }
        }

        if (!calendarDayList.isNullOrEmpty()) {
            // Marked days use the same green as the check-in days in decorateLeaveDays, so those
            // two kinds of day look alike.
            requireView().calendarView.addDecorator(
                EventDecorator(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorGreen100
                    ), calendarDayList
                )
            )
        }
    }

    /**
     * Declared as an inner class, so each decorator holds a reference to the fragment.
     */
    inner class EventDecorator(
        private val color: Int,
        dates: Collection<CalendarDay>
    ) : DayViewDecorator {
        /**
         * The dates are copied into a HashSet, so repeated days from the nested loops collapse and
         * each shouldDecorate check is a hash lookup.
         */
        private val dates: HashSet<CalendarDay> = HashSet<CalendarDay>(dates)

        override fun shouldDecorate(day: CalendarDay): Boolean {
            return dates.contains(day)
        }

        override fun decorate(view: DayViewFacade) {
            // Adds a dot of radius 10 in the decorator's color to each matching day.
            view.addSpan(DotSpan(10f, color))
        }
    }

}
