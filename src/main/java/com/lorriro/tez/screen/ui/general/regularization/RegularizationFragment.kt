/*
 * Hosts a form for applying a regularization: the user picks dates, half-day sessions and a type,
 * types a description, and submits the values to RegularizationViewModel. onCreate obtains the
 * view model before onViewCreated wires the text watchers, click handlers and LiveData observers.
 * Picking a type in showRegularizationTypes decides which field groups are visible, and
 * validateInputs then checks only the fields that type needs. applyRegularization converts the
 * dates from dd-MM-yyyy to yyyy-MM-dd and calls the view model. The response observer toasts and
 * finishes the activity, while the error observer clears the form and shows an alert.
 */
package com.lorriro.tez.screen.ui.general.regularization

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.textfield.TextInputLayout
import com.lorriro.tez.R
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.RemoteStatus
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.DateUtil
import com.lorriro.tez.util.Util
import com.lorriro.tez.util.afterTextChanged
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezTextInputEditText
import kotlinx.android.synthetic.main.apply_regularization.*
import kotlinx.android.synthetic.main.apply_regularization.view.*
import java.util.Calendar
import java.util.Date

class RegularizationFragment : TezFragment(), View.OnClickListener {

    /**
     * Assigned in onCreate, which runs before onViewCreated, so registerObservables and onDestroy
     * can use it without a null check.
     */
    private lateinit var viewModel: RegularizationViewModel

    companion object {
        fun newInstance() = RegularizationFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.apply_regularization, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the same view model instance is returned across
        // configuration changes while the fragment stays alive.
        viewModel = ViewModelProviders.of(this)[RegularizationViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        registerListeners()
        registerObservables()

    }

    /**
     * Each watcher clears the error on its own wrapper once text is present; when the text becomes
     * empty it reruns the whole validateInputs instead of checking only that field. weekOffDate
     * gets a click handler but no watcher.
     */
    private fun registerListeners() {
        description.afterTextChanged {
            instantInputValidation(it, descriptionWrapper)
        }

        fromDate.afterTextChanged {
            instantInputValidation(it, dateWrapper)
        }

        toDate.afterTextChanged {
            instantInputValidation(it, dateWrapper2)
        }

        sessionFrom.afterTextChanged {
            instantInputValidation(it, timeWrapper)
        }

        sessionTo.afterTextChanged {
            instantInputValidation(it, timeWrapper2)
        }

        typeOfReg.afterTextChanged {
            instantInputValidation(it, regularizationTypeWrapper)
        }

        fromDate.setOnClickListener(this)
        toDate.setOnClickListener(this)
        weekOffDate.setOnClickListener(this)
        sessionFrom.setOnClickListener(this)
        sessionTo.setOnClickListener(this)
        typeOfReg.setOnClickListener(this)
        actionSubmit.setOnClickListener(this)
    }

    private fun registerObservables() {
        // Observers use the fragment as lifecycle owner, so updates arrive only while it is
        // started. On success the hosting activity is finished, so the form is never reset for a
        // second request.
        viewModel.applyRegularizationResponse.observe(this, Observer<RemoteStatus> { status ->
            hideLoading()
            activity?.let {
                toast(it, status.message)
            }
            activity?.finish()
        })

        // On failure the entered values are cleared, but the field visibility chosen from the type
        // dialog is left as it was.
        viewModel.applyRegularizationError.observe(this, Observer<Error> {
            hideLoading()
            clearFields()
            showAlertMessage(it.message)
        })
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.fromDate -> {
                showLeaveDatePicker(requireView().fromDate)
            }
            R.id.toDate -> showLeaveDatePicker(requireView().toDate)
            R.id.sessionFrom -> showLeaveStartTime()
            R.id.sessionTo -> showLeaveEndTime()
            R.id.typeOfReg -> showRegularizationTypes()
            R.id.weekOffDate -> showLeaveDatePicker(requireView().weekOffDate)
            R.id.actionSubmit -> applyRegularization()
        }
    }

    /**
     * Nothing is sent unless validateInputs returns true. All three dates are converted whatever
     * the chosen type, so fields hidden and emptied by the type dialog are still passed, as
     * whatever DateUtil.convertedDate yields for empty text.
     */
    private fun applyRegularization() {
        if (validateInputs()) {
            showLoading()
            val fromDate = DateUtil.convertedDate(
                "dd-MM-yyyy",
                "yyyy-MM-dd",
                requireView().fromDate.text.toString()
            )
            val toDate = DateUtil.convertedDate(
                "dd-MM-yyyy",
                "yyyy-MM-dd",
                requireView().toDate.text.toString()
            )
            val sessionFrom = requireView().sessionFrom.text.toString()
            val sessionTo = requireView().sessionTo.text.toString()
            val typeOfReg = requireView().typeOfReg.text.toString()
            val description = requireView().description.text.toString()
            val holidayDate = DateUtil.convertedDate(
                "dd-MM-yyyy",
                "yyyy-MM-dd",
                requireView().weekOffDate.text.toString()
            )
            viewModel.applyRegularization(
                fromDate,
                toDate,
                sessionFrom,
                sessionTo,
                typeOfReg,
                description,
                holidayDate
            )
        }
    }

    /**
     * The four options are read from string resources, and the chosen text is compared against the
     * same resources, so both must stay in step. Holiday shows only the two date fields, week off
     * shows only the week-off date and its note, and any other type shows dates and sessions.
     */
    private fun showRegularizationTypes() {

        val typeList = ArrayList<String>()
        typeList.add(getString(R.string.regular_type_present))
        typeList.add(getString(R.string.regular_type_on_duty))
        typeList.add(getString(R.string.regular_type_week_off))
        typeList.add(getString(R.string.regular_type_holiday))

        val types = typeList.toTypedArray<CharSequence>()

        val builder = AlertDialog.Builder(requireContext())
        builder.setItems(types) { dialog, which ->
            requireView().typeOfReg.setText(types[which])

            if (requireView().typeOfReg.text.toString() == getString(R.string.regular_type_holiday)) {
                hideShowTimeFields(false)
                hideShowDateFields(true)
                hideShowWeekOffDateField(false)

                requireView().weekOffNote.visibility = View.GONE
            } else if (requireView().typeOfReg.text.toString() == getString(R.string.regular_type_week_off)) {
                hideShowTimeFields(false)
                hideShowDateFields(false)
                hideShowWeekOffDateField(true)

                requireView().weekOffNote.visibility = View.VISIBLE
            } else {
                hideShowTimeFields(true)
                hideShowDateFields(true)
                hideShowWeekOffDateField(false)

                requireView().weekOffNote.visibility = View.GONE
            }
        }

        builder.show()
    }

    /**
     * Unlike the other two toggles, this one leaves the text of weekOffDate untouched, so an
     * earlier week-off date survives a change of type.
     */
    private fun hideShowWeekOffDateField(status: Boolean) {
        if (status) {
            requireView().dateWrapper3.visibility = View.VISIBLE
        } else {
            requireView().dateWrapper3.visibility = View.GONE
        }
    }

    /**
     * The date texts are cleared even when the fields are being shown, so every type selection
     * discards previously picked dates.
     */
    private fun hideShowDateFields(status: Boolean) {
        if (status) {
            requireView().dateWrapper.visibility = View.VISIBLE
            requireView().dateWrapper2.visibility = View.VISIBLE
        } else {
            requireView().dateWrapper.visibility = View.GONE
            requireView().dateWrapper2.visibility = View.GONE
        }
        // Safe calls are used because text can be null on the edit text.
        requireView().fromDate.text?.clear()
        requireView().toDate.text?.clear()
    }

    private fun hideShowTimeFields(status: Boolean) {
        if (status) {
            requireView().timeWrapper.visibility = View.VISIBLE
            requireView().timeWrapper2.visibility = View.VISIBLE
        } else {
            requireView().timeWrapper.visibility = View.GONE
            requireView().timeWrapper2.visibility = View.GONE
        }
        // As with the dates, sessions are wiped on every type change.
        requireView().sessionFrom.text?.clear()
        requireView().sessionTo.text?.clear()
    }

    /**
     * The end-session choices depend on the start: a start of "0.50" leaves only "1.00", while an
     * empty start or any other start, such as "0.00", offers both "0.50" and "1.00". This keeps
     * the end from falling before the start.
     */
    private fun showLeaveEndTime() {
        val list = ArrayList<String>()
        if (requireView().sessionFrom.text.toString().isNotEmpty()) {
            if (requireView().sessionFrom.text.toString() == "0.50") {
                list.clear()
                list.add("1.00")
            } else {
                list.clear()
                list.add("0.50")
                list.add("1.00")
            }
        } else {
            list.clear()
            list.add("0.50")
            list.add("1.00")
        }
        val types = list.toTypedArray<CharSequence>()
        val builder = AlertDialog.Builder(requireContext())
        builder.setItems(types) { dialog, which -> requireView().sessionTo.setText(types[which]) }
        builder.show()
    }

    /**
     * Mirror of showLeaveEndTime: an end of "0.50" allows only a "0.00" start, and otherwise
     * "0.00" and "0.50" are offered. Any exception while building or showing the dialog is caught,
     * so the dialog is simply not shown.
     */
    private fun showLeaveStartTime() {
        try {

            val list = ArrayList<String>()
            if (requireView().sessionTo.text.toString().isNotEmpty()) {
                if (requireView().sessionTo.text.toString() == "0.50") {
                    list.clear()
                    list.add("0.00")
                } else {
                    list.clear()
                    list.add("0.00")
                    list.add("0.50")
                }
            } else {
                list.clear()
                list.add("0.00")
                list.add("0.50")
            }

            val types = list.toTypedArray()
            val builder = AlertDialog.Builder(requireContext())
            builder.setItems(types) { dialog, which ->
                requireView().sessionFrom.setText(types.get(which))
            }
            builder.show()
        } catch (e: Exception) {
            e.message
        }

    }

    /**
     * Shared by fromDate, toDate and weekOffDate. The picker opens on today, and the chosen date
     * is written zero-padded as day-month-year. Calendar months are zero-based, so day 5 with
     * month index 0 becomes "05-01-" followed by the four-digit year, which is the format
     * applyRegularization converts.
     */
    private fun showLeaveDatePicker(dateField: TezTextInputEditText) {
        val calendar = Calendar.getInstance()
        calendar.time = Date()

        //hide keyboard
        hideKeyboard(activity!!)
        val dpd = DatePickerDialog(
            requireContext(),
            DatePickerDialog.OnDateSetListener { datePicker, year, month, day ->
                dateField.setText(String.format("%02d-%02d-%04d", day, month + 1, year))
                // Focus moves to the start-session field after any date pick, including the
                // week-off date.
                requireView().sessionFrom.requestFocus()
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )

        // Only dates from the last three months up to today can be picked
        dpd.datePicker.maxDate = calendar.timeInMillis
        // The same calendar is reused, so maxDate must be read before this shift. Swapping the two
        // steps would set the upper bound three months back.
        calendar.add(Calendar.MONTH, -3)
        dpd.datePicker.minDate = calendar.timeInMillis
        dpd.show()
    }

    /**
     * Checks are chosen by the current type text. A branch returns true only when every check
     * passes; otherwise the first failing check shows an inline error or a toast, and the method
     * falls through to false.
     */
    private fun validateInputs(): Boolean {

        val regType = requireView().typeOfReg.text.toString()
        // Week off needs nothing but the week-off date.
        if (regType == getString(R.string.regular_type_week_off)) {
            if (!TextUtils.isEmpty(requireView().weekOffDate.text.toString()))
                return true
            else
                requireView().dateWrapper3.showInputError(R.string.error_required)

        } else if (regType == getString(R.string.regular_type_holiday)) {
            // Holiday requires description, from date and to date, in that order, then rejects the
            // pair when Util.isDateBefore returns true for (from, to).
            if (TextUtils.isEmpty(requireView().description.text.toString()))
                requireView().descriptionWrapper.showInputError(R.string.error_required)
            else if (TextUtils.isEmpty(requireView().fromDate.text.toString()))
                requireView().dateWrapper.showInputError(R.string.error_required)
            else if (TextUtils.isEmpty(requireView().toDate.text.toString()))
                requireView().dateWrapper2.showInputError(R.string.error_required)
            else if (Util.isDateBefore(
                    requireView().fromDate.text.toString(),
                    requireView().toDate.text.toString()
                )
            )
                toast(requireActivity(), getString(R.string.error_startdate_validation))
            else
                return true
        } else {
            // In this branch the session and date ordering checks run before the empty-field
            // checks. With blank fields, the result therefore depends first on how
            // Util.isTimeAfter and Util.isDateBefore handle empty strings.
            if (Util.isTimeAfter(
                    requireView().sessionFrom.text.toString(),
                    requireView().sessionTo.text.toString()
                )
            )
                toast(requireActivity(), getString(R.string.error_session_time))
            else if (Util.isDateBefore(
                    requireView().fromDate.text.toString(),
                    requireView().toDate.text.toString()
                )
            )
                toast(requireActivity(), getString(R.string.error_startdate_validation))
            else if (TextUtils.isEmpty(requireView().fromDate.text))
                requireView().dateWrapper.showInputError(R.string.error_required)
            else if (TextUtils.isEmpty(requireView().toDate.text))
                requireView().dateWrapper2.showInputError(R.string.error_required)
            else if (TextUtils.isEmpty(requireView().sessionFrom.text))
                requireView().timeWrapper.showInputError(R.string.error_required)
            else if (TextUtils.isEmpty(requireView().sessionTo.text))
                requireView().timeWrapper2.showInputError(R.string.error_required)
            else if (TextUtils.equals(requireView().typeOfReg.text.toString(), "Other")) {
                if (TextUtils.isEmpty(requireView().description.text.toString()))
                    requireView().descriptionWrapper.showInputError(R.string.error_required)
                return true
            } else if (!TextUtils.isEmpty(requireView().typeOfReg.text))
                return true
            else
                requireView().regularizationTypeWrapper.showInputError(R.string.error_required)
        }
        return false
    }

    /**
     * Setting null empties each field. weekOffDate is not among those cleared.
     */
    private fun clearFields() {
        requireView().fromDate.setText(null)
        requireView().toDate.setText(null)
        requireView().sessionFrom.setText(null)
        requireView().sessionTo.setText(null)
        requireView().typeOfReg.setText(null)
        requireView().description.setText(null)
    }

    /**
     * Runs on every text change of the watched fields. Non-empty text clears only the given
     * layout's error, while empty text can raise an error or toast on a different field, because
     * validateInputs reports the first failing check.
     */
    private fun instantInputValidation(inputField: String, textInputLayout: TextInputLayout) {
        if (!TextUtils.isEmpty(inputField)) {
            textInputLayout.clearInputError()
        } else {
            validateInputs()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Hands this fragment to the view model's own onDestroy after the superclass teardown has
        // run.
        viewModel.onDestroy(this)
    }
}
