/*
 * Shows a pie chart of one month's attendance for the current year, with a spinner to choose the
 * month. The fragment asks HomeViewModel for data twice over: for the current month when the view
 * is created, and again each time a month is picked. The view model answers through two LiveData
 * streams, either an AttendanceChart or an Error. Both observers hide the loading indicator shown
 * before the request, and the chart observer rebuilds the four slices and redraws. initData must
 * run before the listener and observers are set up, since it creates pieEntries and fills the
 * spinner they rely on.
 */
package com.lorriro.tez.screen.ui.isd.dashboard

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.lorriro.tez.R
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.model.isd.AttendanceChart
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.screen.ui.general.home.HomeViewModel
import com.lorriro.tez.util.DateUtil
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezTextView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ISDAttendanceFragment : TezFragment() {

    private lateinit var viewModel: HomeViewModel
    /**
     * Created once in initData and reused; every response clears it and refills it with exactly
     * four entries.
     */
    lateinit var pieEntries: ArrayList<PieEntry>
    lateinit var pieDataSet: PieDataSet
    lateinit var pieData: PieData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the request and its LiveData results live as long as the
        // fragment does.
        viewModel = ViewModelProviders.of(this).get(HomeViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.isd_attendance_dashboard_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val calendar = Calendar.getInstance(Locale.getDefault())
        // Runs first so pieEntries exists before any chart response can arrive, and so the spinner
        // has its adapter and current month before the listener is attached.
        initData()

        showLoading()

        // The month is a two-digit string such as "03" for March, paired with the current year as
        // an Int.
        viewModel.getAttendance(getCurrentDate(), calendar.get(Calendar.YEAR))
        registerListeners()
        registerObservables()

    }

    companion object {
        fun newInstance(): ISDAttendanceFragment = ISDAttendanceFragment()
    }

    private fun registerListeners() {

        val filterWrapperMonth =
            requireView().findViewById<Spinner>(R.id.filterWrapperMonth)
        filterWrapperMonth.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                showLoading()
                val item = (parent?.getItemAtPosition(position)).toString()
                // The item is parsed as a full English month name, as in R.array.months, then
                // reformatted as "MM", e.g. "March" becomes "03"; the year is always the current
                // year.
                val inputFormat1 = SimpleDateFormat("MMMM", Locale.US)
                val date1 = inputFormat1.parse(item)
                val cal = Calendar.getInstance()
                cal.time = date1
                val selMonth = SimpleDateFormat("MM")
                val stringSelcted = selMonth.format(cal.getTime()).toString()
                val calendar2 = Calendar.getInstance(Locale.getDefault())
                // Only the month changes with the spinner; the year passed is always the current
                // one.
                viewModel.getAttendance(stringSelcted, calendar2.get(Calendar.YEAR))

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                TODO("Not yet implemented")
            }
        }
    }

    private fun initData() {

        val attendanceTitle: TezTextView = requireView().findViewById(R.id.title_chart)
        attendanceTitle.text = "Attendance"
        pieEntries = ArrayList()

        val filterWrapperMonth =
            requireView().findViewById<Spinner>(R.id.filterWrapperMonth)
        // Initializing an ArrayAdapter
        if (filterWrapperMonth != null) {
            val arrayAdapter = ArrayAdapter(activity!!, R.layout.spinner_item, resources.getStringArray(R.array.months))
            filterWrapperMonth.adapter = arrayAdapter
        }

        val c = Calendar.getInstance()
        // Calendar.MONTH is zero-based, so March gives 2, the third entry of the months array,
        // which keeps the spinner in step with the first request.
        val currentmonth = c.get(Calendar.MONTH)
        requireView().findViewById<Spinner>(R.id.filterWrapperMonth).setSelection(currentmonth)
    }

    private fun getCurrentDate(): String {
        val calendar = Calendar.getInstance()
        return DateUtil.formatDate(calendar, "MM")
    }

    private fun registerObservables() {
        // Each AttendanceChart replaces the whole chart rather than adding to it.
        viewModel.attendanceDashBoardResponse.observe(this, Observer<AttendanceChart> { it ->
            hideLoading()
            pieEntries.clear()
            // Slice order is present, leave, week off, holiday; the second argument only tags each
            // entry with its index, and this order decides which color each slice gets.
            pieEntries.add(PieEntry(it.total_present.toFloat(), 0))
            pieEntries.add(PieEntry(it.leaveTaken.toFloat(), 1))
            pieEntries.add(PieEntry(it.weekOffTaken.toFloat(), 2))
            pieEntries.add(PieEntry(it.holidayTaken.toFloat(), 3))
            populateData(pieEntries)
        })

        viewModel.attendanceDashBoardError.observe(this, Observer<Error> {
            hideLoading()
            // The error's message is shown to the user as is, and the chart keeps whatever it last
            // showed.
            toast(activity!!, it.message)
        })
    }

    // function to populate the data in chart
    private fun populateData(pieEntries: ArrayList<PieEntry>) {
        requireView().findViewById<PieChart>(R.id.mPieChart).clear()
        // The data set wraps the same list object that the observer clears and refills.
        pieDataSet = PieDataSet(pieEntries as MutableList<PieEntry>?, "")

        pieData = PieData(pieDataSet)
        requireView().findViewById<PieChart>(R.id.mPieChart).setData(pieData)
        // Colors are applied in entry order, so present gets the first and holiday the fourth.
        val mycolors = intArrayOf(
            Color.parseColor("#FDC300"),
            Color.parseColor("#FB3F48"),
            Color.parseColor("#FF7443"),
            Color.parseColor("#8676FE")
        )
        (pieDataSet as PieDataSet).colors = mycolors.toMutableList()
        pieDataSet.sliceSpace = 2f

        pieDataSet.valueTextColor = Color.WHITE
        pieDataSet.valueTextSize = 10f
        // This replaces the 2f set a few lines above, so slices end up 5f apart.
        pieDataSet.sliceSpace = 5f

        val legend = requireView().findViewById<PieChart>(R.id.mPieChart).legend
        // Hidden because the data set's label is empty and the slices carry their own values.
        legend.isEnabled = false
        requireView().findViewById<PieChart>(R.id.mPieChart).animate()
        // Styling applied after setData still shows because the chart is redrawn here.
        requireView().findViewById<PieChart>(R.id.mPieChart).invalidate()
    }


}
