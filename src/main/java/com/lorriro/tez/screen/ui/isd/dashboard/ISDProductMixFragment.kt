/*
 * Draws a bar chart of item counts per product for a chosen month of the current year and a chosen
 * product group. The view model is created in onCreate. onViewCreated then fills the month
 * spinner, requests the product groups and wires the spinner listeners and LiveData observers.
 * Each month or group pick calls getProductMixData, and its response refills the parallel lists
 * DAYS (labels) and QUANTITY (bar heights), which share the same index, before redrawing the
 * chart. The fragment also acts as the x-axis formatter, turning each bar index back into its
 * label from DAYS.
 */
package com.lorriro.tez.screen.ui.isd.dashboard

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.lorriro.tez.R
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.screen.ui.general.home.HomeViewModel
import com.lorriro.tez.util.DateUtil
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezTextView
import kotlinx.android.synthetic.main.isd_sample_sales_fragment.*
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

class ISDProductMixFragment : TezFragment(), IAxisValueFormatter {

    companion object {
        fun newInstance() = ISDProductMixFragment()
    }

    private lateinit var viewModel: HomeViewModel
    /**
     * Product descriptions from the latest response; entry i labels the bar drawn at x = i.
     */
    private var DAYS: ArrayList<String>? = null
    /**
     * Sales amounts per product, filled in step with QUANTITY at the same x index.
     */
    private var VALUES: ArrayList<BarEntry>? = null
    /**
     * Bars plotted by createChartData: x is the product's position in the response, y is its
     * totalItem.
     */
    private var QUANTITY: ArrayList<BarEntry>? = null
    /**
     * Stays null until a name picked in filterWrapper matches a loaded group; the month listener
     * checks it for null or empty.
     */
    private var groupId: String? = null
    private var groupList = arrayListOf<String>()
    private lateinit var selectedMonth: String
    /**
     * Two-digit month such as "03", written only by the month listener; the group listener reads
     * it, so a month must have been selected first.
     */
    private lateinit var selectedMonthNumber: String

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val v: View = inflater.inflate(R.layout.isd_sample_sales_fragment, container, false)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Calendar.getInstance(Locale.getDefault())
        // initData has to run before the observers and clearList, because it creates the lists
        // they dereference with !!.
        initData()
        // Hidden again by the product-category observer or its error observer once
        // getProductsGroup answers.
        showLoading()
        viewModel.getProductsGroup()
        registerListeners()
        registerObservables()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created in onCreate so that it exists before onViewCreated starts requests and observers
        // on it.
        viewModel = ViewModelProviders.of(this).get(HomeViewModel::class.java)
    }

    private fun registerListeners() {
        filterWrapper.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {
                hideLoading()

            }

            override fun onItemSelected(
                    adapterView: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
            ) {
                val currentYear: Int = Calendar.getInstance(Locale.getDefault()).get(Calendar.YEAR)
                // The displayed group name is matched by text against productCategoryResponse to
                // recover its id.
                val item: String = adapterView?.getItemAtPosition(position).toString()
                viewModel?.let{
                    var productGroupItem = it.productCategoryResponse.value
                    // Every group whose name matches sends its own request, so duplicate names
                    // produce several requests and the last one sets groupId.
                    productGroupItem?.forEach {
                        if (item== it.groupName) {
                            groupId = it.groupId.toString()
                            viewModel.getProductMixData(selectedMonthNumber, currentYear, groupId)
                        }
                    }
                }


            }
        }

        filterWrapperMonth.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {
                TODO("Not yet implemented")
            }

            override fun onItemSelected(
                    adapterView: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
            ) {
                // Cleared by the product-mix response or error observer; the group listener does
                // not show it.
                showLoading()
                selectedMonth = adapterView?.getItemAtPosition(position).toString()

                // Parses the spinner's month name in Locale.US, the language of R.array.months,
                // whatever the device language; "March" parses to a date in March 1970, and only
                // the month is kept.
                val formatter = SimpleDateFormat("MMMM", Locale.US)
                val monthName = formatter.parse(selectedMonth)

                val mCalendar = Calendar.getInstance()
                mCalendar.time = monthName

                // "MM" pads to two digits, so a parsed "March" gives "03".
                val sMonth = SimpleDateFormat("MM")
                selectedMonthNumber = sMonth.format(mCalendar.time)

                val currentYear: Int = Calendar.getInstance(Locale.getDefault()).get(Calendar.YEAR)
                // fall back to group "20" until a product group has been picked
                if (groupId.isNullOrEmpty()) {
                    viewModel.getProductMixData(sMonth.format(mCalendar.time), currentYear, "20")
                }else{
                    viewModel.getProductMixData(sMonth.format(mCalendar.time), currentYear, groupId)
                }
            }
        }
    }


    private fun initData() {
        message.text ="Product Mix"
        customlegendText.text = "Products sale per Month"
        DAYS = arrayListOf()
        VALUES = arrayListOf()
        QUANTITY = arrayListOf()
        groupList = arrayListOf()
        rl_spinner.visibility = RelativeLayout.VISIBLE

        filterWrapperMonth?.adapter = ArrayAdapter(activity!!, R.layout.spinner_item, resources.getStringArray(R.array.months))
        val calendar = Calendar.getInstance()
        // Calendar.MONTH is zero-based (0 = January), so it works as the spinner position of the
        // current month when R.array.months lists the months in calendar order.
        filterWrapperMonth.setSelection( calendar.get(Calendar.MONTH))
    }


    private fun getCurrentDate(): String {
        val date = Calendar.getInstance()
        return DateUtil.formatDate(date, "MM")
    }

    private fun registerObservables() {

        viewModel.let {
            it.productMixDashBoardResponse.observe(viewLifecycleOwner, Observer { result ->
                clearList()
                // The old entries are cleared first so each response replaces the chart. For
                // example, three skuPerformance items become x = 0, 1 and 2, labelled DAYS[0] to
                // DAYS[2].
                result.skuPerformance.forEachIndexed{ index, item ->
                    DAYS?.add(item.materialDescription)
                    VALUES?.add(BarEntry(index.toFloat(), item.salesAmount.toFloat()))
                    QUANTITY?.add(BarEntry(index.toFloat(), item.totalItem))
                }
                hideLoading()
                populateData(0)
            })
            it.productMixDashBoardError.observe(viewLifecycleOwner, Observer { error ->
                hideLoading()
                activity!!.toast(error.message)
            })
        }

        viewModel.let {
            it.productCategoryResponse.observe(viewLifecycleOwner, Observer { result ->
                groupList.clear()
                // A null groupName becomes the text "null", which then has to match by string in
                // the group listener.
                result.forEach { data -> groupList.add(data.groupName.toString()) }
                hideLoading()
                // A new adapter replaces the spinner's items each time the group list arrives.
                filterWrapper?.adapter = ArrayAdapter(activity!!, R.layout.spinner_item, groupList.toTypedArray())
            })
            it.productCategoryError.observe(viewLifecycleOwner, Observer { error ->
                hideLoading()
                activity!!.toast(error.message)
            })
        }
    }


    private fun populateData(filterType: Int) {



        val data = createChartData(filterType)
        // Bars sit one x unit apart, so a width of 0.10 leaves wide gaps between them.
        data.barWidth = 0.10f
        configureChartAppearance()
        prepareChartData(data)
    }

    private fun prepareChartData(data: BarData) {
        data.setValueTextSize(9f)
        mBarChart.data = data
        // Pads the x range by half a bar width so the first and last bars are not clipped.
        mBarChart.setFitBars(true)
        mBarChart.invalidate()
    }

    private fun configureChartAppearance() {
        mBarChart.description.isEnabled = false
        mBarChart.setDrawValueAboveBar(true)
        mBarChart.legend.isEnabled = false

//////// this is for X axis bottom ///////
        val xAxis = mBarChart.xAxis
        // Routes labels through getFormattedValue below, which maps an index to its product
        // description.
        xAxis.valueFormatter = IAxisValueFormatter { value, axis -> getFormattedValue(value, axis) }
        xAxis.textColor = ContextCompat.getColor(activity!!, R.color.colorAmber400)
        // Turns labels vertical so long product descriptions do not overlap.
        xAxis.labelRotationAngle = 270f
        xAxis.setDrawGridLines(false)
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        // Keeps labels on whole x steps so each one lines up with a bar index.
        xAxis.isGranularityEnabled = true

////// this is for y axis left side ///////
        val axisLeft = mBarChart.axisLeft
        // Left-axis labels are spaced at least 10 units apart.
        axisLeft.granularity = 10f
        axisLeft.axisMinimum = 0f
        axisLeft.setDrawGridLines(false)
        axisLeft.setDrawZeroLine(true) // draw a zero line
        axisLeft.zeroLineColor = ContextCompat.getColor(activity!!, R.color.colorWhite)
        axisLeft.textColor = ContextCompat.getColor(activity!!, R.color.colorAmber400)

////// this is for change the color of the text and legends color and form ///////
        mBarChart.legend.textColor = ContextCompat.getColor(activity!!, R.color.colorWhite)
    }

    private fun createChartData(filterType: Int): BarData {
        // Removes the previous data before the new set is built.
        mBarChart.clear()

        val set = BarDataSet(QUANTITY, "Products sale per Month")
        val colors: IntArray = intArrayOf(
                Color.rgb(255, 136, 0), Color.rgb(128, 0, 128), Color.rgb(255, 0, 0),
                Color.rgb(0, 128, 0), Color.rgb(255, 255, 0)
        )
        set.valueTextColor = ContextCompat.getColor(activity!!, R.color.colorWhite)
        // Colours cycle by bar index, so the sixth bar reuses the first colour.
        set.colors = colors.toMutableList()

        val dataSets = ArrayList<IBarDataSet>()
        dataSets.add(set)

        return BarData(dataSets)
    }

    override fun getFormattedValue(value: Float, axis: AxisBase?): String {
        return try {
            // value.toInt() truncates, so 2.0 reads DAYS[2]. An index outside DAYS, or DAYS still
            // null, throws, and the catch turns that into an empty label.
            DAYS!![value.toInt()]
        } catch (e: Exception) {
            ""
        }
    }

    private fun clearList() {
        // These !! calls need initData to have created the lists already.
        DAYS!!.clear()
        VALUES!!.clear()
        QUANTITY!!.clear()
    }

}
