/*
 * Shows a pie chart of item totals per category for a chosen month of the current year, optionally
 * narrowed to one product group. onCreate gets the HomeViewModel. onViewCreated fills the month
 * spinner, preselects the current month and requests product groups, then wires the spinner
 * listeners and the LiveData observers. A month selection stores its two-digit number and requests
 * range data. The group spinner is filled when the groups arrive, and it reuses that stored month
 * together with the chosen groupId. The range response observer turns skuCategories into PieEntry
 * slices and redraws the chart.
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
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.lorriro.tez.R
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.screen.ui.general.home.HomeViewModel
import com.lorriro.tez.util.DateUtil
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezTextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * A simple [Fragment] subclass.
 */
class ISDRangeGenerationFragment : TezFragment() {

    /**
     * Reused across responses: the range observer clears it and refills it before each redraw, so
     * initData must create it first.
     */
    lateinit var pieEntries: ArrayList<PieEntry>
    lateinit var pieData: PieData
    lateinit var pieDataSet: PieDataSet
    /**
     * Null or empty means no group filter, and an empty string is then sent to getRangeGeneration;
     * the group spinner sets it.
     */
    private var groupId:String?=null
    private lateinit var viewModel : HomeViewModel
    /**
     * Two-digit month such as "03", set only by the month listener; the group listener reads it,
     * so a month must be selected first.
     */
    private lateinit var selectedMonthNumber:String
    /**
     * Group names from the latest product-category response, rebuilt on each emission.
     */
    private var groupList: ArrayList<String> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.isd_dashboard_range_generation_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val currentCal: Calendar = Calendar.getInstance(Locale.getDefault())
        initData()
        // Its result reaches the productCategoryResponse observer, which fills the group spinner.
        viewModel.getProductsGroup()
        registerListeners()
        registerObservables()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProviders.of(this) scopes the view model to this fragment, so it is created
        // here before onViewCreated uses it.
        viewModel = ViewModelProviders.of(this).get(HomeViewModel::class.java)

    }

    /**
     * Both listeners end in getRangeGeneration(month, current year, groupId), and the result
     * arrives through the observers registered afterwards.
     */
    private fun registerListeners() {

        val spinner1 = requireView().findViewById<Spinner>(R.id.filterWrapperMonth)
        spinner1.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                showLoading()
                val selectedItem = parent?.getItemAtPosition(position).toString()
                val month = selectedItem
                // Parses the month name with pattern "MMMM" in the default locale and formats it
                // back with "MM", so "March" becomes "03"; only the month field of the parsed date
                // is used.
                val month_date = SimpleDateFormat("MMMM")
                val cal = Calendar.getInstance()
                cal.time = month_date.parse(month)
                val month_name = SimpleDateFormat("MM")
                 selectedMonthNumber = month_name.format(cal.time).toString()
                val currentCal: Calendar = Calendar.getInstance(Locale.getDefault())

                // The year is always the current calendar year, whatever month is chosen.
                if (groupId.isNullOrEmpty()) {
                    viewModel.getRangeGeneration(month_name.format(cal.time).toString(),currentCal.get(Calendar.YEAR),"")

                } else {
                    viewModel.getRangeGeneration(month_name.format(cal.time).toString(), currentCal.get(Calendar.YEAR),groupId!!)

                }

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }

        val spinner = requireView().findViewById<Spinner>(R.id.filterWrapper)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val currentCal: Calendar = Calendar.getInstance(Locale.getDefault())
                val selectedItem = parent?.getItemAtPosition(position).toString()
                // Matches the selected name against the cached group list; the first match sends
                // the request and returns, and if the list is null or nothing matches, no request
                // is made.
                val productPriceList = viewModel.productCategoryResponse.value
                if (productPriceList != null) {
                    for (product in productPriceList) {
                        // "All" is tested inside the loop, so it triggers a request only when the
                        // group list has at least one entry; it resets groupId to "" for every
                        // group.
                        if (selectedItem == "All") {
                            groupId = ""
                            showLoading()
                            viewModel.getRangeGeneration(selectedMonthNumber,currentCal.get(Calendar.YEAR),groupId!!)

                            return
                        } else
                        if (selectedItem == product.groupName) {
                            groupId = product.groupId.toString()
                            showLoading()
                            viewModel.getRangeGeneration(selectedMonthNumber, currentCal.get(Calendar.YEAR),groupId!!)

                            return
                        }

                    }

                }

            }

            // Clears any loading indicator left on screen when the selection is lost.
            override fun onNothingSelected(parent: AdapterView<*>?) {
                hideLoading()

            }

        }

    }

    /**
     * The title and month spinner are set before the listeners are attached, and the spinner is
     * preselected at the Calendar.MONTH index, which is zero-based, so January selects position 0
     * of R.array.months.
     */
    private fun initData() {
        requireView().findViewById<TezTextView>(R.id.title_chart).setText("Range Selling")
        pieEntries= ArrayList();
        val monthNames = resources.getStringArray(R.array.months)
        val spinner1 = requireView().findViewById<Spinner>(R.id.filterWrapperMonth)
        if (spinner1 != null) {
            val myArrayAdapter = ArrayAdapter(activity!!,R.layout.spinner_item,monthNames)
            spinner1.adapter = myArrayAdapter
        }

        val cal = Calendar.getInstance()
        val currentMonth = cal[Calendar.MONTH];
        requireView().findViewById<Spinner>(R.id.filterWrapperMonth).setSelection(currentMonth)
        // Places a vertical legend inside the chart at its top-right corner.
        val legend: Legend = requireView().findViewById<PieChart>(R.id.mPieChart).getLegend()
        legend.verticalAlignment = Legend.LegendVerticalAlignment.TOP
        legend.horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
        legend.orientation = Legend.LegendOrientation.VERTICAL
        legend.setDrawInside(true)
        legend.xEntrySpace = 7f
        legend.yEntrySpace = 0f
        legend.yOffset = 0f
        requireView().findViewById<PieChart>(R.id.mPieChart).setEntryLabelColor(Color.WHITE)
        requireView().findViewById<PieChart>(R.id.mPieChart).setEntryLabelTextSize(12f)
        requireView().findViewById<PieChart>(R.id.mPieChart).setDrawEntryLabels(true)

    }

    /**
     * Formats the current month with pattern "MM" through DateUtil, giving for example "07" in
     * July.
     */
    private fun getCurrentDate(): String? {
        val c = Calendar.getInstance()
        return DateUtil.formatDate(c, "MM")
    }

    /**
     * Observers use the fragment as lifecycle owner, so they stop receiving once it is destroyed;
     * every branch hides the loading indicator.
     */
    private fun registerObservables() {
        viewModel.rangeGenerationResponse.observe(this, Observer {
            hideLoading()
            // Cleared first so that slices from a previous month or group never remain.
            pieEntries.clear()
            it.skuCategories.forEach { categories ->
                pieEntries.add(PieEntry(categories.totalItem.toFloat(), categories.positioning))
            }
            populateData(pieEntries)
        })
        viewModel.rangeGenerationError.observe(this, Observer {
            hideLoading()
            activity!!.toast(it.message)
        })
        viewModel.productCategoryResponse.observe(this, Observer {
            // The group spinner always starts with "All", followed by group names in response
            // order, and it is rebuilt on every emission.
            groupList.clear();
            it.forEach { categorys ->
                groupList.add(categorys.groupName.toString())
            }
            hideLoading()
            val productCategoryList = ArrayList<String>()
            productCategoryList.add("All")
            productCategoryList.addAll(groupList)
            val spinnerarrayAdapter =
                requireView().findViewById<Spinner>(R.id.filterWrapper)
            if (spinnerarrayAdapter != null) {
                val adapter = ArrayAdapter(activity!!,R.layout.spinner_item,productCategoryList)
                spinnerarrayAdapter.adapter = adapter
            }
        })
        viewModel.productCategoryError.observe(this, Observer {
            hideLoading()
            activity!!.toast(it.message)
        })

    }

    /**
     * Clears the chart, wraps the entries in a data set and attaches it before styling, then
     * redraws.
     */
    private fun populateData(pieEntries: ArrayList<PieEntry>) {
        requireView().findViewById<PieChart>(R.id.mPieChart).clear()
        pieDataSet = PieDataSet(pieEntries, "Lead generation")
        pieData = PieData(pieDataSet)
        requireView().findViewById<PieChart>(R.id.mPieChart).setData(pieData)

        // Four fixed colors, which MPAndroidChart cycles through when there are more than four
        // slices.
        val colors = intArrayOf(
            Color.parseColor("#FDC300"),
            Color.parseColor("#FB3F48"),
            Color.parseColor("#FF7443"),
            Color.parseColor("#8676FE")
        )
        pieDataSet.setColors(colors.toMutableList())
        pieDataSet.sliceSpace = 2f
        pieDataSet.valueTextColor = Color.WHITE
        pieDataSet.valueTextSize = 10f
        pieDataSet.sliceSpace = 5f
        requireView().findViewById<PieChart>(R.id.mPieChart).getLegend().setEnabled(false)
        // invalidate makes the chart redraw with the new data and styling.
        requireView().findViewById<PieChart>(R.id.mPieChart).animate()
        requireView().findViewById<PieChart>(R.id.mPieChart).invalidate()

    }

    companion object {
        /**
         * Builds the fragment with no arguments; all setup happens in the lifecycle methods.
         */
        fun newInstance() = ISDRangeGenerationFragment()
    }
}
