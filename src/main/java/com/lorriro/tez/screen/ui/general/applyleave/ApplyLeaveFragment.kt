/*
 * Collects a leave request on one screen and sends it through ApplyLeaveViewModel, after first
 * asking the view model for the current user so the pending leave balance can be shown. Tapping a
 * date field opens a date picker. Tapping a time field opens a list of half-day or full-day marks
 * once both dates are set, and tapping the leave type opens a one-item list. Text watchers clear a
 * field's error as soon as it has input and rerun the full validation when it is emptied, while
 * submitting validates every field, converts the dates from dd-MM-yyyy to yyyy-MM-dd and calls the
 * view model, whose LiveData results either close the activity or clear the form and show an
 * alert.
 */
package com.lorriro.tez.screen.ui.general.applyleave

import android.app.DatePickerDialog
import android.content.DialogInterface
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
import com.lorriro.tez.data.response.User
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.DateUtil
import com.lorriro.tez.util.Util
import com.lorriro.tez.util.afterTextChanged
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezTextInputEditText
import kotlinx.android.synthetic.main.apply_leave_fragment.*
import java.util.Calendar
import java.util.Date

/**
 * Acts as its own click listener for the date, time, type and submit fields, dispatching by view
 * id in onClick.
 */
class ApplyLeaveFragment : TezFragment(), View.OnClickListener {

    companion object {
        fun newInstance() = ApplyLeaveFragment()
    }

    private lateinit var viewModel: ApplyLeaveViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.apply_leave_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is obtained here, before onViewCreated, so callMe and the observers
        // registered there can use it.
        viewModel = ViewModelProviders.of(this).get(ApplyLeaveViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The balance request goes out before the observers are attached; a LiveData value set in
        // between is still delivered once the observer becomes active.
        callMe()
        //bind UI listener
        registerListeners()
        //bind viewModel listener
        registerObservables()

    }

    private fun callMe() {
        //call API to get latest data
        showLoading()
        viewModel.me()
    }

    private fun registerListeners() {
        // Each watcher pairs a field with its own wrapper, so a non-empty input clears the error
        // only on the layout belonging to that field.
        description.afterTextChanged { input ->
            instantInputValidation(input, descriptionWrapper)
        }

        startDate.afterTextChanged { input ->
            instantInputValidation(input, dateWrapper)
        }

        endDate.afterTextChanged { input ->
            instantInputValidation(input, dateWrapper2)
        }


        startTime.afterTextChanged { input ->
            instantInputValidation(input, timeWrapper)
        }

        endTime.afterTextChanged { input ->
            instantInputValidation(input, timeWrapper2)
        }

        typeOfLeave.afterTextChanged { input ->
            instantInputValidation(input, leaveTypeWrapper)
        }

        startDate.setOnClickListener(this)
        endDate.setOnClickListener(this)
        startTime.setOnClickListener(this)
        endTime.setOnClickListener(this)
        typeOfLeave.setOnClickListener(this)

        // actionSubmit routes to applyLeave, which sends nothing unless validateInputs passes.
        actionSubmit.setOnClickListener(this)

    }

    /**
     * setting up all observables on ui
     *
     */
    private fun registerObservables() {
        // On success the server message is toasted and the hosting activity finished, so the form
        // is left as it was.
        viewModel.applyLeaveResponse.observe(this, Observer<RemoteStatus> {
            hideLoading()
            with(activity) {
                this?.toast(it.message)
            }
            activity?.finish()
        })
        // On failure the whole form is emptied before the alert, so every field must be entered
        // again.
        viewModel.applyLeaveError.observe(this, Observer<Error> {
            hideLoading()
            clearFields()
            showAlertMessage(it.message)
        })

        viewModel.meResponse.observe(this, Observer<User> {
            hideLoading()
            balanceLeave.text = "Leave - Balance : " + it.pending_leave
        })
        viewModel.meError.observe(this, Observer<Error> {
            hideLoading()
            // The message carried by the meError value is not shown; a generic string resource is
            // used instead.
            showAlertMessage(getString(R.string.something_went_wrong))
        })

    }

    private fun clearFields() {
        // Only the error on dateWrapper is cleared here; the other wrappers keep whatever error
        // they showed.
        clearInputError(dateWrapper)
        startDate.setText(null)
        endDate.setText(null)
        startTime.setText(null)
        endTime.setText(null)
        typeOfLeave.setText(null)
        description.setText(null)
    }

    /**
     * Guard for the time pickers: both date fields must hold text, otherwise a toast asks for
     * dates and false is returned.
     */
    private fun isDateOk(): Boolean {
        val startDate = startDate.text.toString()
        val endDate = endDate.text.toString()
        if (startDate.isNotEmpty() && endDate.isNotEmpty()) {
            return true
        }
        activity!!.toast("Please choose Dates first")
        return false
    }

    private fun showLeaveDatePicker(dateField: TezTextInputEditText) {
        val calendar = Calendar.getInstance()
        calendar.time = Date()

        val activity = activity!!
        hideKeyboard(activity)
        // Formats day-month-year with zero padding and adds 1 to monthOfYear because Calendar
        // months start at 0; dayOfMonth 5 and monthOfYear 2 give "05-03-" followed by the
        // four-digit year, the dd-MM-yyyy form that applyLeave converts.
        DatePickerDialog(
            context!!, DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                val date = String.format("%02d-%02d-%04d", dayOfMonth, monthOfYear + 1, year)
                dateField.setText(date)
                // Focus moves to startTime after either date field is set.
                startTime.requestFocus()

            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
        ).apply {
            // The dialog was already built with today's year, month and day, so moving calendar
            // back three months here only sets the earliest selectable day.
            calendar.add(Calendar.MONTH, -3)
            datePicker.minDate = calendar.timeInMillis
            show()
        }
    }

    private fun showLeaveTypes() {
        // Only one leave type is offered; the chosen label is written into typeOfLeave and later
        // sent as the leave type.
        val types = arrayListOf(
            "Casual Leave"
        )
        val array = types.toTypedArray()
        AlertDialog.Builder(context!!).apply {
            val listener = DialogInterface.OnClickListener { _: DialogInterface, i: Int ->
                typeOfLeave.setText(array[i])
            }
            setItems(array, listener)
            show()
        }
    }

    /**
     * Builds the end-mark choices from the two date texts and the start mark already chosen, then
     * writes the picked entry into endTime.
     */
    private fun showLeaveEndTime() {
        val mutable = mutableListOf<String>()
        when {
            // isSingleDay is true when the two date strings differ, so in that case only "1.00" is
            // offered.
            isSingleDay() -> {
                mutable.clear()
                mutable.add("1.00")
            }
            startTime.text.toString().length > 0 -> when {

                // A start of "0.50" leaves "1.00" as the only end; any other start, or no start
                // yet, offers both "0.50" and "1.00".
                startTime.text.toString() == "0.50" -> {
                    mutable.clear()
                    mutable.add("1.00")
                }

                else -> {
                    mutable.clear()
                    mutable.add("0.50")
                    mutable.add("1.00")
                }

            }

            else -> {
                mutable.clear()
                mutable.add("0.50")
                mutable.add("1.00")
            }
        }


        val array = mutable.toTypedArray()
        AlertDialog.Builder(context!!).apply {
            val listener = DialogInterface.OnClickListener { _: DialogInterface, i: Int ->
                endTime.setText(array[i])
            }
            setItems(array, listener)
            show()
        }
    }

    /**
     * Counterpart of showLeaveEndTime for the start mark, with any exception thrown while building
     * the list or dialog caught.
     */
    private fun showLeaveStartTime() {
        try {
            val mutable = mutableListOf<String>()
            when {
                // When the date strings differ only "0.00" is offered; an end of "0.50" also
                // limits the start to "0.00", otherwise "0.00" and "0.50" are both offered.
                isSingleDay() -> {
                    mutable.clear()
                    mutable.add("0.00")
                }

                endTime.text.toString().length > 0 -> when {

                    endTime.text.toString() == "0.50" -> {
                        mutable.clear()
                        mutable.add("0.00")
                    }


                    else -> {
                        mutable.clear()
                        mutable.add("0.00")
                        mutable.add("0.50")
                    }
                }

                else -> {
                    mutable.clear()
                    mutable.add("0.00")
                    mutable.add("0.50")
                }


            }


            val array = mutable.toTypedArray()
            AlertDialog.Builder(context!!).apply {
                val listener = DialogInterface.OnClickListener { _: DialogInterface, i: Int ->
                    startTime.setText(array[i])
                }
                setItems(array, listener)
                show()
            }
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Compares the raw dd-MM-yyyy texts as strings; two empty fields compare equal and give false.
     */
    private fun isSingleDay(): Boolean {
        val startDates = startDate.text.toString()
        val endDates = endDate.text.toString()
        return startDates != endDates

    }

    /**
     * clear the field's error when it has input, otherwise validate all fields again
     *
     */
    private fun instantInputValidation(inputField: String, textInputLayout: TextInputLayout) {
        //if input field has some data clear the error of its layout
        if (!TextUtils.isEmpty(inputField)) {
            clearInputError(textInputLayout)
        } else {
            //re-run full validation to show errors accordingly
            validateInputs()
        }
    }

    /**
     * validate all fields and display error accordingly
     * @return true when all inputs are valid
     */
    private fun validateInputs(): Boolean {
        // Stays false unless every check passes; the checks run in order and stop at the first
        // failure, so a call shows at most one toast or one required-field error.
        var isInputOk = false

        // Util.isTimeAfter and Util.isDateBefore receive the raw field texts, even empty ones,
        // since they run before the required checks, and a true result only toasts without marking
        // any field.
        if (Util.isTimeAfter(startTime.text.toString(), endTime.text.toString())) {
            activity!!.toast(getString(R.string.error_session_time))
        } else {
            if (Util.isDateBefore(startDate.text.toString(), endDate.text.toString())) {
                activity!!.toast(getString(R.string.error_startdate_validation))
            } else {
                // Only the first empty field in this chain gets an error; later empty fields are
                // marked on later calls once earlier ones are filled.
                if (TextUtils.isEmpty(startDate.text)) showInputError(dateWrapper, R.string.error_required)
                else if (TextUtils.isEmpty(endDate.text)) showInputError(dateWrapper2, R.string.error_required)
                else if (TextUtils.isEmpty(startTime.text)) showInputError(timeWrapper, R.string.error_required)
                else if (TextUtils.isEmpty(endTime.text)) showInputError(timeWrapper2, R.string.error_required)
                else if (TextUtils.isEmpty(description.text)) showInputError(
                    descriptionWrapper, R.string.error_required
                )
                else if (TextUtils.isEmpty(typeOfLeave.text)) showInputError(
                    leaveTypeWrapper, R.string.error_required
                )
                else
                    isInputOk = true
            }
        }
        return isInputOk
    }

    private fun applyLeave() {
        if (validateInputs()) {
            showLoading()
            // Dates go to the view model as yyyy-MM-dd while times, type and description are sent
            // as the shown strings, such as "0.50".
            val startDate = DateUtil.convertedDate("dd-MM-yyyy", "yyyy-MM-dd", startDate.text.toString())
            val endDate = DateUtil.convertedDate("dd-MM-yyyy", "yyyy-MM-dd", endDate.text.toString())
            val startTime = startTime.text.toString()
            val endTime = endTime.text.toString()
            val typeOfLeave = typeOfLeave.text.toString()
            val description = description.text.toString()
            viewModel.applyLeave(startDate, endDate, startTime, endTime, typeOfLeave, description)
        }
    }

    override fun onClick(view: View?) {
        // view is forced non-null; the time fields open their pickers only after isDateOk passes.
        when (view!!.id) {
            R.id.startDate -> showLeaveDatePicker(startDate)
            R.id.endDate -> showLeaveDatePicker(endDate)
            R.id.startTime -> {
                if (isDateOk()) {
                    showLeaveStartTime()
                }
            }
            R.id.endTime -> {
                if (isDateOk()) {
                    showLeaveEndTime()
                }
            }

            R.id.typeOfLeave -> showLeaveTypes()
            R.id.actionSubmit -> applyLeave()

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy(this)
    }

}
