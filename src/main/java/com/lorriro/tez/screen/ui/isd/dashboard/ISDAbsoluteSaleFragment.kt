/*
 * Draws a bar chart of sales per group from the responses `HomeViewModel` posts to
 * `dashBoardResponse`, and lets the user switch between amount and item count and pick a month of
 * the current year. `onViewCreated` sets up the lists and spinners, shows loading, asks for the
 * current month's data and then registers the listeners and observers. Each response fills three
 * parallel lists, and `populateData` turns one value list into bars. The x-axis formatter maps
 * each bar's index back to its name in `DAYS`.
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
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.lorriro.tez.R
import com.lorriro.tez.model.isd.AbsoluteSales
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.screen.ui.general.home.HomeViewModel
import com.lorriro.tez.util.DateUtil
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezTextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Implements `IAxisValueFormatter` itself. `configureChartAppearance` sets the x-axis formatter to
 * a lambda that calls `getFormattedValue`.
 */
class ISDAbsoluteSaleFragment : TezFragment(), IAxisValueFormatter {
    companion object {
        fun newInstance() = ISDAbsoluteSaleFragment()
    }

    /**
     * Shown as the custom legend text and also used as the dataset label.
     */
    val SET_LABEL = "Sales per Month"
    private lateinit var viewModel: HomeViewModel
    /**
     * The type spinner's entries. Only text equal to "Value" (ignoring case) selects amounts. Any
     * other text selects quantities.
     */
    val types = arrayOf("Value", "Quantity")
    val months = arrayOf("JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC");
    private var param1: AbsoluteSales? = null
    /**
     * `DAYS`, `VALUES` and `QUANTITY` are parallel lists: index i of each comes from the same
     * `salesPerformance` entry. They stay null until `initData` runs, and later code dereferences
     * them with `!!`.
     */
    private var DAYS: ArrayList<String>? = null
    private var VALUES: ArrayList<Float>? = null
    private var QUANTITY: ArrayList<Float>? = null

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

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the year is read from this calendar.
        val calendar = Calendar.getInstance(Locale.getDefault())

        // Must run before the listeners and observers are registered, because they need the
        // spinner adapters and non-null lists.
        initData()

        if (!isLoading()) {
            showLoading()
        }

        // The first request is for the current month as two digits, such as "03" in March, and the
        // current year.
        viewModel.getAbsoluteSalesData(getCurrentDate(), calendar.get(Calendar.YEAR))

        registerOnlistener()
        registerObservables()
    }

    private fun registerOnlistener() {

        requireView().findViewById<Spinner>(R.id.filterWrapper).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {
                    TODO("Not yet implemented")
                }

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // When `parent` is null, the text becomes "null", and that takes the quantity
                    // branch.
                    val sp = parent?.getItemAtPosition(position).toString()
                    clearList()

                    // Rebuilds the lists from the last cached response instead of sending a new
                    // request. If no response has arrived yet, the lists stay empty and the chart
                    // gets no bars.
                    viewModel.dashBoardResponse.value?.salesPerformance?.forEachIndexed { index, salesPerformance ->
                        DAYS?.add(salesPerformance.groupName)
                        VALUES?.add(salesPerformance.totalAmount.toFloat())
                        QUANTITY?.add(salesPerformance.totalItem.toFloat())
                    }

                    if (sp.equals("Value", true)) {
                        populateData(0)
                    } else {
                        populateData(1)
                    }
                }
            }

        requireView().findViewById<Spinner>(R.id.filterWrapperMonth).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {
                    TODO("Not yet implemented")
                }

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                    // A month change sends a new request, so loading is shown here; the response
                    // and error observers hide it.
                    if (!isLoading())
                        showLoading()

                    // convert the selected month name into its two-digit month number
                    val selectedItem = parent?.getItemAtPosition(position).toString()
                    // Parses the month name in the default locale. The parsed date falls in 1970,
                    // but only its month is used: "March" becomes "03". Text that does not match a
                    // month name raises `ParseException` from `parse`.
                    val inputTimeFormat =
                        SimpleDateFormat("MMMM")
                    val cal = Calendar.getInstance()
                    cal.time = inputTimeFormat.parse(selectedItem)
                    val outputTimeFormat = SimpleDateFormat("MM")
                    // The year is always the current one, so picking a month asks for that month
                    // of this year.
                    val cal1 = Calendar.getInstance(Locale.getDefault())
                    viewModel.getAbsoluteSalesData(
                        outputTimeFormat.format(cal.time).toString(),
                        cal1.get(Calendar.YEAR)
                    )
                }
            }
    }

    private fun initData() {
        requireView().findViewById<TezTextView>(R.id.customlegendText).text = SET_LABEL
        DAYS = ArrayList()
        VALUES = ArrayList()
        QUANTITY = ArrayList()

        // Adapter position 0 is "Value" and position 1 is "Quantity".
        requireView().findViewById<Spinner>(R.id.filterWrapper)?.adapter =
            ArrayAdapter(
                requireActivity(),
                R.layout.spinner_item,
                types
            )

        // Month names come from the `R.array.months` resource, not from the `months` field.
        requireView().findViewById<Spinner>(R.id.filterWrapperMonth)?.adapter =
            ArrayAdapter(
                requireActivity(),
                R.layout.spinner_item,
                resources.getStringArray(R.array.months)
            )

        val calendar = Calendar.getInstance()

        val currentMonth = calendar.get(Calendar.MONTH)
        // `Calendar.MONTH` is zero-based, so March selects position 2; this assumes the resource
        // array starts with January.
        requireView().findViewById<Spinner>(R.id.filterWrapperMonth).setSelection(currentMonth)
    }

    /**
     * Returns the current month formatted with the pattern "MM", the same form the month listener
     * sends.
     */
    private fun getCurrentDate(): String {
        val calendar = Calendar.getInstance()
        return DateUtil.formatDate(calendar, "MM");
    }

    private fun registerObservables() {

        viewModel.dashBoardResponse.observe(this, Observer {
            // Each response replaces the previous data, and the chart draws the type that the type
            // spinner shows.
            clearList()
            it.salesPerformance.forEachIndexed { index, salesPerformance ->
                DAYS?.add(salesPerformance.groupName)
                VALUES?.add(salesPerformance.totalAmount.toFloat())
                QUANTITY?.add(salesPerformance.totalItem.toFloat())
            }

            hideLoading()
            // Reads the type spinner's current text, so a reload for another month keeps the
            // chosen type.
            populateData(if (requireView().findViewById<Spinner>(R.id.filterWrapper).selectedItem.toString().equals("Value", true)) 0 else 1)
        })


        // A failed request ends the loading state and shows the error's message as a toast.
        viewModel.dashBoardError.observe(this, Observer {
            hideLoading()
            toast(requireActivity(), it.message)
        })
    }

    private fun clearList() {
        // Throws `NullPointerException` if called before `initData` has created the lists.
        DAYS!!.clear()
        VALUES!!.clear()
        QUANTITY!!.clear()
    }

    /**
     * The entries are built first, then the axes and legend are styled, then the data is set and
     * the chart redrawn.
     */
    private fun populateData(type: Int) {
        val data =
            createChartData(type)
        configureChartAppearance()
        prepareChartData(data)

    }

    private fun prepareChartData(data: BarData) {
        data.setValueTextSize(9f)
        requireView().findViewById<BarChart>(R.id.mBarChart).setData(data)
        requireView().findViewById<BarChart>(R.id.mBarChart).setFitBars(true)
        // Without `invalidate` the chart would keep showing the previous bars until its next
        // redraw.
        requireView().findViewById<BarChart>(R.id.mBarChart).invalidate()
    }

    private fun configureChartAppearance() {
        val description = requireView().findViewById<BarChart>(R.id.mBarChart).description
        description.isEnabled = false
        requireView().findViewById<BarChart>(R.id.mBarChart).setDrawValueAboveBar(true)
        val legend = requireView().findViewById<BarChart>(R.id.mBarChart).legend
        legend.isEnabled = false
        val xAxis = requireView().findViewById<BarChart>(R.id.mBarChart).xAxis
        // Makes the x-axis labels the group names instead of bar indices.
        xAxis.valueFormatter = IAxisValueFormatter { value, axis ->
            getFormattedValue(
                value, axis
            )
        }
        xAxis.textColor = ContextCompat.getColor(requireActivity(), R.color.colorAmber400)
        // Rotates the labels to vertical so long group names do not overlap.
        xAxis.labelRotationAngle = 270f
        xAxis.setDrawGridLines(false)
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        // `getFormattedValue` truncates with `toInt`, so a fractional label position such as 1.5
        // would repeat the name at index 1. Granularity keeps labels on whole steps.
        xAxis.isGranularityEnabled = true
        val axisLeft = requireView().findViewById<BarChart>(R.id.mBarChart).axisLeft
        // The left axis starts at 0 with label steps of 10.
        axisLeft.granularity = 10f
        axisLeft.axisMinimum = 0f
        axisLeft.setDrawGridLines(false)
        axisLeft.setDrawZeroLine(true)
        axisLeft.zeroLineColor = ContextCompat.getColor(requireActivity(), R.color.colorWhite)
        axisLeft.textColor = ContextCompat.getColor(requireActivity(), R.color.colorAmber400)
        legend.textColor = ContextCompat.getColor(requireActivity(), R.color.colorWhite)
    }

    /**
     * Type 0 takes bar heights from `VALUES`; any other type takes them from `QUANTITY`. Bar i
     * sits at x = i so the formatter can find `DAYS[i]`. This relies on the three lists having
     * been filled together to the same size.
     */
    private fun createChartData(type: Int): BarData {
        val values = ArrayList<BarEntry>()
        if (type == 0) {
            for (i in 0 until (DAYS!!.size)) {
                values.add(
                    BarEntry(
                        i.toFloat(),
                        VALUES!![i]
                    )
                )
            }
        } else {
            for (i in 0 until (DAYS!!.size)) {
                values.add(
                    BarEntry(
                        i.toFloat(),
                        QUANTITY!![i]
                    )
                )
            }
        }

        // create a dataset and give it a label
        val set1 = BarDataSet(
            values,
            SET_LABEL
        )
        // Five colors for the bars. The chart cycles through the list by entry, so a sixth bar
        // reuses orange.
        val ctemp = intArrayOf(
            Color.rgb(255, 136, 0),
            Color.rgb(128, 0, 128),
            Color.rgb(255, 0, 0),
            Color.rgb(0, 128, 0),
            Color.rgb(255, 255, 0)
        )
        set1.setValueTextColor(
            ContextCompat.getColor(
                requireActivity(),
                R.color.colorWhite
            )
        )
        // The bars take the five colors above, while the value labels drawn above them are white.
        set1.colors = ctemp.toMutableList()
        val dataSets = ArrayList<IBarDataSet>()
        dataSets.add(set1)
        return BarData(dataSets)
    }

    /**
     * `value` is the x position of a label: 2.0 gives `DAYS[2]`. A negative or too-large index, or
     * null lists, falls into the catch and gives an empty label.
     */
    override fun getFormattedValue(value: Float, axis: AxisBase?): String {
        return try {
            DAYS!![value.toInt()]
        } catch (e: Exception) {
            ""
        }
    }
}
