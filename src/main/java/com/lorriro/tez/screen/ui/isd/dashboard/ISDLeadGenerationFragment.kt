/*
 * Shows lead counts for a chosen month as a horizontal bar chart, one bar per group. onCreate gets
 * the HomeViewModel, and onViewCreated fills the month spinner, selects the current month,
 * attaches the selection listener and then the observers. Picking a month turns its name into a
 * two-digit number and requests lead data for that month of the current year. When a response
 * arrives, the observer rebuilds the DAYS labels and QUANTITY entries in step, so bar x = index
 * and label = DAYS[index]. The fragment is also the x-axis formatter, which turns each bar
 * position back into its group name.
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
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.lorriro.tez.R
import com.lorriro.tez.model.isd.LeadGeneration
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.screen.ui.general.home.HomeViewModel
import com.lorriro.tez.util.DateUtil
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezTextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@Suppress("DEPRECATION")
class ISDLeadGenerationFragment : TezFragment(), IAxisValueFormatter {

    companion object {
        fun newInstance() = ISDLeadGenerationFragment()
    }

    /**
     * Set in onCreate, which runs before onViewCreated, so the listener and observers always find
     * it initialised.
     */
    private lateinit var viewModel : HomeViewModel
    private lateinit var selectedMonth : String
    private lateinit var selectedMonthNumber : String
    private var groupList : ArrayList<String> = arrayListOf()
    /**
     * Group labels indexed by bar x position; null until initData creates the list, and read by
     * getFormattedValue.
     */
    private var DAYS : ArrayList<String>? =null
    private var VALUES : ArrayList<BarEntry>?=null
    /**
     * One BarEntry per group, with x = position in the response and y = totalItem; this list is
     * the chart's data set.
     */
    private var QUANTITY : ArrayList<BarEntry>?=null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.isd_dashboard_lead_generation_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Calendar.getInstance(Locale.getDefault())
        initData()
        registerListeners()
        registerObservables()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the request and the observed LiveData share one ViewModel
        // instance.
        viewModel = ViewModelProviders.of(this)[HomeViewModel::class.java]
    }

    private fun registerListeners() {
        requireView().findViewById<Spinner>(R.id.filterWrapperMonth).onItemSelectedListener =object :AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Loading stays visible until one of the two observers calls hideLoading.
                showLoading()
                selectedMonth = (parent?.getItemAtPosition(position).toString())
                // The spinner label is parsed as a full English month name, as in R.array.months,
                // and re-printed as two digits. For example, "March" becomes "03", which is the
                // month string sent in the request.
                val month = SimpleDateFormat("MMMM", Locale.US)
                val cal = Calendar.getInstance()
                cal.time = month.parse(selectedMonth)
                val monthParse = SimpleDateFormat("MM")
                selectedMonthNumber = monthParse.format(cal.time).toString()
                val c = Calendar.getInstance(Locale.getDefault())
                // The year always comes from the device clock, so choosing a later month asks for
                // that month of the current year, not the previous one.
                viewModel.getLeadGeneration(monthParse.format(cal.time).toString(),c.get(Calendar.YEAR),"")

            }

        }
    }

    private fun initData() {
        requireView().findViewById<TezTextView>(R.id.message).text="Lead generation"
        requireView().findViewById<TezTextView>(R.id.customlegendText).text="Lead generation"
        DAYS = ArrayList()
        VALUES = ArrayList()
        QUANTITY = ArrayList()
        groupList = ArrayList()
        // The adapter is attached only when the spinner is in the layout.
        if (requireView().findViewById<Spinner>(R.id.filterWrapperMonth) != null) {
            val adapter = ArrayAdapter(
                requireActivity(),
                R.layout.spinner_item,
                resources.getStringArray(R.array.months)
            )

            requireView().findViewById<Spinner>(R.id.filterWrapperMonth).adapter = adapter
        }
        // Calendar.MONTH is zero-based, so it is used directly as the spinner position: April (3)
        // selects the fourth entry.
        val currentMonth = Calendar.getInstance().get(Calendar.MONTH)
        requireView().findViewById<Spinner>(R.id.filterWrapperMonth).setSelection(currentMonth)
    }
    private fun getCurrentDate(): String {
        val cal = Calendar.getInstance()
        return DateUtil.formatDate(cal, "MM")

    }
    private fun registerObservables() {
        viewModel.leadGenerationResponse.observe(
            this,
            Observer<LeadGeneration> {
                hideLoading()
                // Clearing first keeps bars and labels from a previous month from piling up with
                // the new ones.
                clearList()
                // For example, the second category becomes a bar at x = 1.0, and its groupName is
                // stored at DAYS[1] so the axis label lines up.
                for (day in it.listSKUCategoriesLead.withIndex()) {
                    DAYS?.add(day.value.groupName)
                    QUANTITY?.add(BarEntry(day.index.toFloat(), day.value.totalItem.toFloat()))
                }
                populateData(0)
            })

        // On failure the loading state is dropped and the error message is shown, while the chart
        // keeps whatever it drew last.
        viewModel.leadGenerationError.observe(this, Observer {
            hideLoading()
            requireActivity().toast(it.message)
        })
    }

    private fun populateData(groupType: Int){

        val d = createChartData(groupType)
        // Bars are half a unit wide on the x axis, which leaves a half-unit gap between
        // neighbours.
        d.barWidth=0.5f
        configureChartAppearance()
        prepareChartData(d)
    }
    private fun prepareChartData(data: BarData) {
        data.valueTextSize = 9f
        requireView().findViewById<HorizontalBarChart>(R.id.mBarChart).data = data
        // Fitting pads the x range so that the first and last bars are not cut in half at the
        // chart edges.
        requireView().findViewById<HorizontalBarChart>(R.id.mBarChart).isFitBars =true
        // Forces a redraw with the new data.
        requireView().findViewById<HorizontalBarChart>(R.id.mBarChart).invalidate()

    }
    private fun configureChartAppearance() {
        val description = requireView().findViewById<HorizontalBarChart>(R.id.mBarChart).description
        description.isEnabled = false
        requireView().findViewById<HorizontalBarChart>(R.id.mBarChart).setDrawValueAboveBar(true)
        val legend = requireView().findViewById<HorizontalBarChart>(R.id.mBarChart).legend
        legend.isEnabled = false
        val xAxis = requireView().findViewById<HorizontalBarChart>(R.id.mBarChart).xAxis
        // Axis labels come from getFormattedValue below.
        xAxis.valueFormatter = this
        xAxis.textColor = ContextCompat.getColor(requireActivity(), R.color.colorAmber400)
        xAxis.setDrawGridLines(false)
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        // Granularity stops fractional label positions. Because 0.5 would truncate to index 0, it
        // would repeat the first label.
        xAxis.isGranularityEnabled = true
        val leftAxis = requireView().findViewById<HorizontalBarChart>(R.id.mBarChart).axisLeft
        // Value-axis ticks are at least 10 apart and start at 0, since counts cannot go below
        // zero.
        leftAxis.granularity = 10f
        leftAxis.axisMinimum = 0f
        leftAxis.setDrawGridLines(false)
        leftAxis.setDrawZeroLine(true)
        leftAxis.zeroLineColor = ContextCompat.getColor(requireActivity(), R.color.colorWhite)
        leftAxis.textColor = ContextCompat.getColor(requireActivity(), R.color.colorAmber400)
        legend.textColor = ContextCompat.getColor(requireActivity(), R.color.colorWhite)
    }

    private fun createChartData(groupType: Int): BarData {
        // Old data is removed before the new set is built, so only the latest response is drawn.
        requireView().findViewById<HorizontalBarChart>(R.id.mBarChart).clear()
        var set = BarDataSet(QUANTITY, "Lead generation")
        // Colors cycle over the bars by index, so a sixth bar reuses the first color.
        val colors = intArrayOf(
            Color.rgb(255, 136, 0),
            Color.rgb(128, 0, 128),
            Color.rgb(255, 0, 0),
            Color.rgb(0, 128, 0),
            Color.rgb(255, 255, 0)
        )
        set.valueTextColor = ContextCompat.getColor(requireActivity(), R.color.colorWhite)
        set.setColors(colors.toMutableList())
        val dataSets = ArrayList<IBarDataSet>()
        dataSets.add(set)
        return BarData(dataSets)
    }

    /**
     * Truncates the axis value to a list index, so 2.0 gives DAYS[2]. An out-of-range index, or
     * DAYS still null, makes the exception handler return an empty label.
     */
    override fun getFormattedValue(value: Float, axis: AxisBase?): String {
        var label = ""
        try {
            label = DAYS!![value.toInt()]
        } catch (e: Exception) {
        }

        return label

    }
    /**
     * All three lists are created in initData, so this must not run before it.
     */
    private fun clearList() {
        DAYS!!.clear()
        VALUES!!.clear()
        QUANTITY!!.clear()
    }
}
