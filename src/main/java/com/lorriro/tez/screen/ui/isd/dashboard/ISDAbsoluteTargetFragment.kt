/*
 * Shows a grouped bar chart comparing each sales group's current-month and previous-month targets,
 * as revenue or as quantity. The view model is asked for the current month's data, and each
 * response fills four parallel entry lists plus the group-name list. The lists are then drawn for
 * whichever type the type spinner shows. The month spinner requests another month of the current
 * year. The type spinner only redraws from the last cached response. The fragment also acts as the
 * x-axis formatter, turning a bar-group position back into its group name.
 */
package com.lorriro.tez.screen.ui.isd.dashboard

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.lorriro.tez.R
import com.lorriro.tez.model.isd.AbsoluteTarget
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.screen.ui.general.home.HomeViewModel
import com.lorriro.tez.util.DateUtil
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezTextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Implements IAxisValueFormatter so the chart's x-axis labels come from the group names in DAYS.
 */
class ISDAbsoluteTargetFragment : TezFragment(), IAxisValueFormatter {

    /**
     * Scoped to this fragment through ViewModelProviders.of(this), so every request and response
     * here goes through this fragment's own instance.
     */
    private lateinit var viewModel: HomeViewModel
    private var param1: AbsoluteTarget? = null
    private var status: Boolean? = false
    private var groupId: String? = null
    /**
     * Holds group names in the same order as the bar entries, so the x index of an entry is also
     * the index of its label here.
     */
    private var DAYS: ArrayList<String>? = null
    /**
     * This and the next three lists get one entry per salesTarget, with x set to that target's
     * index. They are only ever cleared and refilled, never replaced after initData.
     */
    private var currentMonth: ArrayList<BarEntry>? = null
    private var previousMonth: ArrayList<BarEntry>? = null
    private var currentMonthQty: ArrayList<BarEntry>? = null
    private var previousMonthQty: ArrayList<BarEntry>? = null
    val SET_LABEL = "Target per Month"
    /**
     * Position 0 selects the revenue lists and position 1 the quantity lists; the listeners match
     * the "Value" text case-insensitively.
     */
    val types= arrayOf("Value","Quantity")
    private lateinit var selectedMonth:String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(HomeViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.isd_sample_sales_fragment, container, false)
    }

    /**
     * initData must run first because it creates the lists and spinner adapters that clearList and
     * the listeners rely on. Observers registered after the request still get the result, since
     * LiveData delivers its latest value on observe.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val calendarInstance = Calendar.getInstance(Locale.getDefault())
        initData()
        showLoading()
        // The first request uses the current month from getCurrentDate and the current year.
        viewModel.getAbsoluteTargetData(getCurrentDate(),calendarInstance.get(Calendar.YEAR))
        registerListener()
        registerObservables()
    }

    private fun registerListener() {
        requireView().findViewById<Spinner>(R.id.filterWrapper).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Switching type makes no network call; it rebuilds the lists from the last
                    // response held by the view model.
                    val dateSelected = parent?.getItemAtPosition(position).toString()
                    // Clearing first keeps entries from piling up across selections, which would
                    // put duplicate groups on the chart.
                    clearList()

                    // If no response has arrived yet, the lists stay empty and the chart is drawn
                    // with no bars.
                    viewModel.targetdashBoardResponse.value?.let {
                        it.salesTarget?.let {
                            it.forEachIndexed { index, target ->
                                DAYS?.add(target.groupName)
                                currentMonth?.add(
                                    BarEntry(
                                        index.toFloat(),
                                        target.revenueTarget
                                            .toFloat()
                                    )
                                )
                                previousMonth?.add(
                                    BarEntry(
                                        index.toFloat(),
                                        target.last_month_target.toFloat()
                                    )
                                )
                                currentMonthQty?.add(
                                    BarEntry(
                                        index.toFloat(),
                                        target.target_qty.toFloat()
                                    )
                                )
                                previousMonthQty?.add(
                                    BarEntry(
                                        index.toFloat(),
                                        target.last_month_target_quantity.toFloat()
                                    )
                                )
                            }
                        }

                    }
                    if(dateSelected.equals("Value",true))
                    populateData(0)
                    else
                        populateData(1)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    TODO("Not yet implemented")
                }
            }



        requireView().findViewById<Spinner>(R.id.filterWrapperMonth).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Loading stays shown until either the response or the error observer calls
                    // hideLoading.
                    showLoading()
                    selectedMonth = parent?.getItemAtPosition(position).toString()
                    // Turn the selected month name into its two-digit month number
                    val inputFormat = SimpleDateFormat("MMMM")
                    val outputFormat = Calendar.getInstance()
                    var date = inputFormat.parse(selectedMonth)
                    outputFormat.time =date

                    // Example: selecting "March" parses to a date in March, and formatting it with
                    // MM gives "03", which is sent with the current year, so past years are never
                    // requested.
                    val inputFormat1 = SimpleDateFormat("MM")
                    val calendarInstance = Calendar.getInstance(Locale.getDefault())
                    viewModel.getAbsoluteTargetData(inputFormat1.format(outputFormat.time).toString(),
                        calendarInstance.get(Calendar.YEAR))
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    TODO("Not yet implemented")
                }
            }

    }

    /**
     * Gives the month in the same two-digit form the month spinner sends, for example "07" in
     * July.
     */
    private fun getCurrentDate(): String {
        val cal:Calendar = Calendar.getInstance()
        val month = DateUtil.formatDate(cal,"MM")
        return month
    }

    private fun registerObservables() {
        // Each response replaces all list contents and then redraws.
        viewModel.targetdashBoardResponse.observe(this, Observer {
            clearList()

            println(it.salesTarget)

            it.salesTarget.forEachIndexed { index, target ->
                DAYS?.add(target.groupName)
                currentMonth?.add(
                    BarEntry(
                        index.toFloat(),
                        target.revenueTarget.toFloat()
                    )
                )
                previousMonth?.add(
                    BarEntry(
                        index.toFloat(),
                        target.last_month_target.toFloat()
                    )
                )
                currentMonthQty?.add(
                    BarEntry(
                        index.toFloat(),
                        target.target_qty.toFloat()
                    )
                )
                previousMonthQty?.add(
                    BarEntry(
                        index.toFloat(),
                        target.last_month_target_quantity.toFloat()
                    )
                )
            }
            // Pairs with the showLoading calls made before each request.
            hideLoading(
            )
            // A fresh response redraws the type that the type spinner shows.
            populateData(if (requireView().findViewById<Spinner>(R.id.filterWrapper).selectedItem.toString().equals("Value", true)) 0 else 1)
        })

        // A failed request hides the loading view and shows the error message as a toast. The
        // chart keeps whatever it last drew.
        viewModel.targetdashBoardError.observe(this, Observer {
            hideLoading()
            activity!!.toast(it.message)
        })
    }

    private fun initData() {
        // Reuses a shared layout, so the title is set here and the layout's custom legend is
        // hidden in favour of the chart's own legend.
        requireView().findViewById<TezTextView>(R.id.message).setText("Sales Comparison")
        requireView().findViewById<LinearLayout>(R.id.customLegend).visibility = View.GONE
        DAYS = ArrayList()
        currentMonth = ArrayList()
        previousMonth = ArrayList()
        currentMonthQty = ArrayList()
        previousMonthQty = ArrayList()

        requireView().findViewById<Spinner>(R.id.filterWrapper)?.let {
            val arrayAdapter = ArrayAdapter(activity!!, R.layout.spinner_item, types)
            it.adapter = arrayAdapter
        }

        requireView().findViewById<Spinner>(R.id.filterWrapperMonth)?.let {
            val arrayAdapter = ArrayAdapter(activity!!, R.layout.spinner_item, resources.getStringArray(R.array.months))
            it.adapter = arrayAdapter
        }

        val calendarInstance = Calendar.getInstance()
        // Calendar.MONTH is zero-based, so January selects spinner position 0.
        val month = calendarInstance.get(Calendar.MONTH)
        requireView().findViewById<Spinner>(R.id.filterWrapperMonth).setSelection(month)

    }

    /**
     * Uses !! because initData has already created every list; calling this before initData would
     * throw.
     */
    private fun clearList() {
        DAYS!!.clear()
        currentMonth!!.clear()
        previousMonth!!.clear()
        currentMonthQty!!.clear()
        previousMonthQty!!.clear()
    }

    /**
     * The chart is cleared, rebuilt and restyled on every call, so the order is data first, then
     * appearance, then grouping in prepareChartData.
     */
    private fun populateData(filterType: Int) {
        requireView().findViewById<BarChart>(R.id.mBarChart).clear()
        val data = createChartData(filterType)
        configureChartAppearance()
        prepareChartData(data)
    }

    private fun prepareChartData(data: BarData) {
        data.setValueTextSize(7f)
        // This width is one of the terms in the group-width sum explained below.
        data.barWidth = 0.15f
        requireView().findViewById<BarChart>(R.id.mBarChart).setData(data)
        // Group width is (barWidth + barSpace) * 2 sets + groupSpace = (0.15 + 0.1) * 2 + 0.5 =
        // 1.0. Each group then fills exactly one x unit, which keeps the granularity-1 axis labels
        // lined up with their groups. If barWidth or either spacing changes, the total must stay
        // 1.
        requireView().findViewById<BarChart>(R.id.mBarChart).groupBars(0f, 0.5f, 0.1f)
        requireView().findViewById<BarChart>(R.id.mBarChart).setFitBars(true)
        // Forces a redraw so the new data and grouping appear right away.
        requireView().findViewById<BarChart>(R.id.mBarChart).invalidate()
    }

    /**
     * Runs again on every redraw and resets the same settings each time.
     */
    private fun configureChartAppearance() {
        requireView().findViewById<BarChart>(R.id.mBarChart).description.isEnabled = false
        requireView().findViewById<BarChart>(R.id.mBarChart).setDrawValueAboveBar(true)
        requireView().findViewById<BarChart>(R.id.mBarChart).legend.isEnabled = true

        val xAxis = requireView().findViewById<BarChart>(R.id.mBarChart).xAxis
        // Delegates to the fragment's own getFormattedValue so labels always read the current DAYS
        // list.
        xAxis.setValueFormatter(object : IAxisValueFormatter {

            override fun getFormattedValue(value: Float, axis: AxisBase): String {
                return this@ISDAbsoluteTargetFragment.getFormattedValue(value, axis)
            }
        })
        xAxis.setTextColor(ContextCompat.getColor(activity!!, R.color.colorAmber400))
        // Labels are drawn vertically so long group names fit under narrow groups.
        xAxis.labelRotationAngle = 270f
        // Matches the fromX of 0 passed to groupBars, so group i covers x from i to i + 1.
        xAxis.axisMinimum = 0f
        xAxis.setDrawGridLines(false)
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        xAxis.setGranularityEnabled(true)
        xAxis.setGranularity(1f)
        // With centred labels and granularity 1, each label sits in the middle of its group. For
        // example, a label at x 1.5 truncates to index 1 in getFormattedValue.
        xAxis.setCenterAxisLabels(true)


        val leftAxis = requireView().findViewById<BarChart>(R.id.mBarChart).axisLeft
        // Left-axis labels are spaced at least 10 units apart.
        leftAxis.granularity = 10f
        leftAxis.axisMinimum = 0f

        leftAxis.setDrawGridLines(false)
        leftAxis.setDrawZeroLine(true)
        leftAxis.zeroLineColor = ContextCompat.getColor(activity!!, R.color.colorWhite)


        leftAxis.setTextColor(ContextCompat.getColor(activity!!, R.color.colorAmber400))
        val l = requireView().findViewById<BarChart>(R.id.mBarChart).legend
        l.textColor = ContextCompat.getColor(activity!!, R.color.colorWhite)


    }

    /**
     * filterType 0 picks the revenue lists and any other value picks the quantity lists. The
     * legend labels are the same for both types.
     */
    private fun createChartData(filterType: Int): BarData {
        var bar1: BarDataSet
        if(filterType== 0) {
            bar1 = BarDataSet(currentMonth, "Current Month")
        } else {
            bar1 = BarDataSet(currentMonthQty, "Current Month")
        }

        bar1.setColor(Color.rgb(255, 136, 0))
        bar1.setValueTextColor(ContextCompat.getColor(activity!!, R.color.colorWhite))
        bar1.setStackLabels(arrayOf("Stack 1"))


        var bar2: BarDataSet
        if(filterType== 0) {
            bar2 = BarDataSet(previousMonth, "Previous Month")
        } else {
            bar2 = BarDataSet(previousMonthQty, "Previous Month")
        }
        bar2.setColor(Color.rgb(128, 0, 128))
        bar2.setValueTextColor(ContextCompat.getColor(activity!!, R.color.colorWhite))
        bar2.setStackLabels(arrayOf("Stack 2"))

        var barDataSet: ArrayList<IBarDataSet> = ArrayList()
        // Adding the previous-month set first places its bar on the left of each group.
        barDataSet.add(bar2)
        barDataSet.add(bar1)

        var dataSet: BarData = BarData(barDataSet)
        return dataSet
    }

    /**
     * Truncates the position to a list index. An index past the end, for example x 3.5 with three
     * groups, throws, and the catch turns that into an empty label.
     */
    override fun getFormattedValue(value: Float, axis: AxisBase?): String {
        try{
            return DAYS!![value.toInt()]
        }catch (e:Exception){
            return ""
        }

    }

    companion object{
        /**
         * Takes no arguments and sets no bundle; all data comes from the view model after the view
         * is created.
         */
        fun newInstance(): ISDAbsoluteTargetFragment = ISDAbsoluteTargetFragment()
    }

}
