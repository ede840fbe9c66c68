/*
 * Shows one target-versus-achievement gauge with three spinner filters: product category, month,
 * and quantity or value. Choosing a month or a category asks the view model for that period's
 * data. Each emitted result is reset, summed into quantity and value totals, and drawn on the
 * gauge. Switching between quantity and value only redraws the stored totals and makes no new
 * request. Error streams from the view model show a toast and close the loading indicator that the
 * spinner listeners opened.
 */
package com.lorriro.tez.screen.ui.isd.dashboard.targetachievement

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.annotation.UiThread
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.github.anastr.speedviewlib.SpeedView
import com.github.anastr.speedviewlib.components.Section
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.utils.ViewPortHandler
import com.lorriro.tez.R
import com.lorriro.tez.model.ProductGroupItem
import com.lorriro.tez.model.isd.SalesTargetPerformance
import com.lorriro.tez.model.isd.TargetAchievement
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.toast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Also serves as the chart's value and axis formatter; axis labels are read from xValues, the
 * group names of the last result.
 */
class ISDTargetAchievement : TezFragment(), IValueFormatter, IAxisValueFormatter {

    private lateinit var speedMeter: SpeedView
    private lateinit var filterProductCategorySpinner: Spinner
    private lateinit var monthSpinner: Spinner
    private lateinit var filterQuantitySpinner: Spinner
    private lateinit var isdViewModel: ISDTargetViewModel
    private lateinit var tvMessage: TextView
    private lateinit var tvSpeedPercentage: TextView
    private lateinit var tvSpeedValue: TextView
    private lateinit var selectedMonthNumber: String
    private lateinit var selectedMonth: String
    private var groupId: String? = null

    /**
     * Summed sales amount across all performance entries of the latest result.
     */
    private var yAchievementValues: Float = 0.0f
    private var yAchievementQty: Float = 0.0f

    /**
     * Quantity comes first, so the filter spinner starts on quantity, matching the default of
     * selectedType.
     */
    val types = arrayOf(PerformanceFilter.QUANTITY.type, PerformanceFilter.VALUE.type)
    private var selectedType = PerformanceFilter.QUANTITY

    /**
     * Group names in the order the entries arrived; the axis formatter uses an entry's index here
     * as its label.
     */
    private var xValues = ArrayList<String>()

    private var groupList = ArrayList<String>()

    /**
     * Placeholder target above zero, so an empty result still gives the gauge a positive maximum;
     * setSpeedPercetage shows 0% for any target below 1.
     */
    private var yTargetValues: Float = 0.002f
    private var yTargetQty: Float = 0.002f

    companion object {
        fun newInstance(): ISDTargetAchievement =
            ISDTargetAchievement()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.isd_target_achievement_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Built with the fragment as owner, so the same view model instance and its LiveData last
        // as long as this fragment.
        isdViewModel = ViewModelProviders.of(
            this,
            ISDTargetViewModelFactory(this.activity!!.application)
        ).get(ISDTargetViewModel::class.java)
        tvMessage = view.findViewById(R.id.message)
        tvSpeedPercentage = view.findViewById(R.id.tvSpeedPercentage)
        tvSpeedValue = view.findViewById(R.id.tvSpeedValue)
        filterProductCategorySpinner = view.findViewById(R.id.filterWrapper)
        filterQuantitySpinner = view.findViewById(R.id.filterQty)
        monthSpinner = view.findViewById(R.id.filterWrapperMonth)
        speedMeter = view.findViewById(R.id.speedView)
        // Adapters and the month preselection are set before the listeners below are attached.
        initializeComponents()
        filterQuantityItemClickListener()
        filterMonthItemClickListener()
        filterProductCategoryItemClickListener()

        // Each emission is drawn in whichever mode the filter spinner shows now.
        isdViewModel.getTargetAndAchievement().observe(this, Observer<TargetAchievement> { resource ->
            resetSpeedViewValues()
            // Each performance entry adds to the target and achievement totals. populateData runs
            // once after the loop, also when the list is empty.
            resource.salesTargetPerformance.forEach { salesTargetPerformance ->
                setSpeedViewValues(salesTargetPerformance)
            }
            // selectedType chooses which of the two summed totals is drawn; the other stays stored
            // for a later switch.
            if (selectedType == PerformanceFilter.QUANTITY) {
                populateData(PerformanceFilter.QUANTITY)
            } else {
                populateData(PerformanceFilter.VALUE)
            }
        })

        // Rebuilds the category choices with "All" at position 0, followed by every group name in
        // the order received.
        isdViewModel.getProductCategories().observe(viewLifecycleOwner, Observer<List<ProductGroupItem>> {
            groupList.clear()
            groupList.add("All")
            for (groups in it) {
                groupList.add(groups.groupName.toString())
            }
            // toTypedArray makes a new array, so later changes to groupList do not change the
            // spinner's items.
            val groupfilterAdapterIsd = groupList.toTypedArray()
            filterProductCategorySpinner.adapter = ArrayAdapter(
                requireActivity(),
                R.layout.spinner_item,
                groupfilterAdapterIsd
            )
        })
        // Failed target loads and failed category loads both end the same way: a toast with the
        // error message, then the loader is hidden.
        isdViewModel.getTgtAndError().observe(viewLifecycleOwner, Observer { e ->
            requireActivity().toast(e.message)
            hideLoading()
        })

        isdViewModel.getProductCategoryError().observe(viewLifecycleOwner, Observer { e ->
            requireActivity().toast(e.message)
            hideLoading()
        })
    }

    override fun onStart() {
        super.onStart()
        // Follows the spinner's visible selection on every start.
        selectedType = if (filterQuantitySpinner.selectedItem?.toString() == PerformanceFilter.VALUE.type) {
            PerformanceFilter.VALUE
        } else {
            PerformanceFilter.QUANTITY
        }
    }

    private fun initializeComponents() {
        tvMessage.text = getString(R.string.target_and_achievement)
        requireView().findViewById<LinearLayout>(R.id.customLegend).visibility = View.GONE
        this.filterQuantitySpinner.adapter = ArrayAdapter(
            this.requireActivity(),
            R.layout.spinner_item,
            this.types
        )
        this.monthSpinner.adapter =
            ArrayAdapter(
                this.requireActivity(),
                R.layout.spinner_item,
                resources.getStringArray(R.array.months)
            )
        // Calendar.MONTH is zero-based and is used directly as the spinner position. With a
        // January-first array this preselects the current month. When the spinner reports the
        // selection, the month listener makes the first data request.
        monthSpinner.setSelection(Calendar.getInstance().get(Calendar.MONTH))
    }

    private fun filterQuantityItemClickListener() {
        filterQuantitySpinner.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Shown only if not already visible, so quick changes to several filters do
                    // not stack loaders.
                    if (!isLoading()) {
                        showLoading()
                    }
                    // Only the exact VALUE label selects value mode; any other item falls back to
                    // quantity.
                    if (parent?.getItemAtPosition(position).toString() == PerformanceFilter.VALUE.type) {
                        selectedType = PerformanceFilter.VALUE
                        populateData(PerformanceFilter.VALUE)
                    } else {
                        selectedType = PerformanceFilter.QUANTITY
                        populateData(PerformanceFilter.QUANTITY)
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
    }

    private fun filterMonthItemClickListener() {
        monthSpinner.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    try {
                        if (!isLoading()) {
                            showLoading()
                        }
                        // The label must parse with the default-locale "MMM" pattern. For example
                        // "Mar" parses to a March date, and "MM" then gives "03".
                        selectedMonth = parent?.getItemAtPosition(position).toString()
                        val format = SimpleDateFormat("MMM")
                        val c = Calendar.getInstance()
                        c.time = format.parse(selectedMonth)
                        val format1 = SimpleDateFormat("MM")
                        // Kept for the category listener, which sends it again when only the
                        // category changes.
                        selectedMonthNumber = format1.format(c.time).toString()
                        val calendar = Calendar.getInstance(Locale.getDefault())
                        // The year is always the current calendar year, and the last chosen group
                        // id, or null for "All", goes with it.
                        isdViewModel.getUserTargetAndAchievemt(
                            format1.format(c.time).toString(),
                            calendar.get(Calendar.YEAR),
                            groupId
                        )
                    } catch (e: Exception) {
                        // A label that does not parse ends up here. The loader is closed and no
                        // request is made.
                        hideLoading()
                        e.message
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
    }

    private fun filterProductCategoryItemClickListener() {
        filterProductCategorySpinner.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // As with month changes, the request always uses the current year.
                    val calendar = Calendar.getInstance(Locale.getDefault())
                    val format = parent?.getItemAtPosition(position).toString()

                    if (!isLoading()) {
                        showLoading()
                    }

                    // "All" matches the first entry added to the category list and sends no group
                    // id, now and on a later month change.
                    if (format == "All") {
                        groupId = null
                        isdViewModel.getUserTargetAndAchievemt(
                            selectedMonthNumber,
                            calendar.get(Calendar.YEAR),
                            null
                        )
                    } else {
                        // Matches the label against the view model's current category list; if
                        // several groups share the name, the last match sets groupId.
                        isdViewModel.getProductCategories().value?.forEach {
                            if (format == it.groupName) {
                                groupId = it.groupId.toString()
                            }
                        }
                        isdViewModel.getUserTargetAndAchievemt(
                            selectedMonthNumber,
                            calendar.get(Calendar.YEAR),
                            groupId
                        )
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
    }

    /**
     * Redraws the gauge from the stored totals and closes the loader. It is called after every
     * result and on each quantity or value switch.
     */
    @UiThread
    private fun populateData(filterType: PerformanceFilter) {
        // Cleared first so repeated calls do not pile up band sections.
        speedMeter.sections.clear()
        hideLoading()
        var tension: Float
        speedMeter.addSections(
            //0-20,21-40,41-60,61-80,81-100
            Section(0.0f, .2f, Color.parseColor("#FF0000"), speedMeter.dpTOpx(12f)),
            Section(0.2f, .4f, Color.parseColor("#ff7f00"), speedMeter.dpTOpx(12f)),
            Section(0.4f, .6f, Color.parseColor("#FFFF00"), speedMeter.dpTOpx(12f)),
            Section(0.6f, .8f, Color.parseColor("#7FFF00"), speedMeter.dpTOpx(12f)),
            Section(0.8f, 1f, Color.parseColor("#00FF00"), speedMeter.dpTOpx(12f))
        )
        // Both branches follow the same steps and differ only in which totals they read and in the
        // small fallback maximum.
        if (filterType == PerformanceFilter.VALUE) {

            tension = yAchievementValues
            var max = yTargetValues

            // A zero or negative target would give the gauge no usable range. A tiny maximum is
            // used instead and the needle is pinned at 0.
            if (max <= 0) {
                max = 0.0001f
                tension = 0f
            }

            // For example, target 200 and achievement 150 set the scale to 200 and move the needle
            // to 150.
            speedMeter.setMaxSpeed(max)
            speedMeter.setTextColor(Color.WHITE)
            speedMeter.unitUnderSpeedText = true
            speedMeter.textSize = 36f

            // The guarded maximum is passed, so a replaced target still ends in 0% through the
            // target-below-1 rule.
            setSpeedPercetage(max, yAchievementValues)

            // Shows the whole-number part only; 149.9 shows as 149.
            tvSpeedValue.setText(yAchievementValues.toInt().toString())

            speedMeter.speedTo(tension)
        } else {
            //  Quantity
            tension = yAchievementQty
            var max = yTargetQty

            // Same guard as the value branch, with a different tiny maximum.
            if (max <= 0) {
                max = 0.001f
                tension = 0f
            }

            speedMeter.setMaxSpeed(max)
            speedMeter.setTextColor(Color.WHITE)
            speedMeter.unitUnderSpeedText = true
            speedMeter.textSize = 36f

            // For example, target 40 and sold 30 give 75%.
            setSpeedPercetage(max, yAchievementQty)
            tvSpeedValue.setText(yAchievementQty.toInt().toString())

            speedMeter.speedTo(tension)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setSpeedPercetage(yTargetValues: Float, yAchievementValues: Float) {
        // Any non-positive input shows 0%, which also covers the reset state of achievement 0.
        if (yAchievementValues <= 0 || yTargetValues <= 0) {
            tvSpeedPercentage.text = "0%"
        } else if (yTargetValues < 1) {
            tvSpeedPercentage.text = "0%"
        } else {
            // Rounds to the nearest whole percent and has no upper cap. 2 of 3 gives 67%, and 250
            // against 200 gives 125%.
            val result = ((yAchievementValues / yTargetValues) * 100).roundToInt()
            tvSpeedPercentage.text = "${result}%"
        }

    }

    /**
     * Called once per entry, in order, right after resetSpeedViewValues.
     */
    private fun setSpeedViewValues(salesTargetPerformance: SalesTargetPerformance) {
        // groupList is the list the category spinner was built from, but the spinner keeps its own
        // array, so its items do not change.
        groupList.add(salesTargetPerformance.groupName)
        xValues.add(salesTargetPerformance.groupName)
        // The first entry replaces the placeholders; later entries add to the totals.
        if (xValues.size == 1) {
            yTargetValues = 0f
            yAchievementValues = 0f
            yTargetQty = 0f
            yAchievementQty = 0f
        }
        // Totals add up across entries; targets 100 and 50 give a value target of 150.
        yTargetValues += salesTargetPerformance.totalTarget.toFloat()
        yAchievementValues += salesTargetPerformance.salesAmount.toFloat()
        yTargetQty += salesTargetPerformance.totalTargetQty.toFloat()
        yAchievementQty += salesTargetPerformance.salesQty.toFloat()
    }

    /**
     * Restores the placeholders and empties the name lists, so the first entry of the next result
     * starts the sums again.
     */
    private fun resetSpeedViewValues() {
        yTargetValues = 0.002f
        yAchievementValues = 0.0f

        yTargetQty = 0.002f
        yAchievementQty = 0.0f

        xValues.clear()
        groupList.clear()
    }


    /**
     * Sets the gauge to a 0 to 0.2 range with the needle at zero. Passing zeros to
     * setSpeedPercetage shows 0%.
     */
    private fun resetSpeedoMeter() {
        speedMeter.setMaxSpeed(0.2f)
        speedMeter.setMinSpeed(0f)
        setSpeedPercetage(0f, 0f)
        speedMeter.speedTo(0f)
    }

    /**
     * Prints data values as plain float text without rounding.
     */
    override fun getFormattedValue(
        value: Float,
        entry: Entry?,
        dataSetIndex: Int,
        viewPortHandler: ViewPortHandler?
    ): String {
        return try {
            value.toString()
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * The axis value is cut to an index into xValues; 1.7 gives the second name, and an index
     * outside the list gives an empty label.
     */
    override fun getFormattedValue(value: Float, axis: AxisBase?): String {
        return try {
            xValues[value.toInt()]
        } catch (e: Exception) {
            ""
        }
    }
}
