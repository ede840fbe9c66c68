/*
 * Collects a phone code and mobile number, checks them as they are typed, and on submit or the
 * keyboard's done action asks SignInViewModel to request an OTP. onCreate must create the view
 * model before onViewCreated wires the listeners and observers that use it. A response toasts its
 * message and opens OtpActivity with the number, and an error shows an alert; both hide the
 * loading state.
 */
package com.lorriro.tez.screen.ui.general.signin

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.textfield.TextInputLayout
import com.lorriro.tez.R
import com.lorriro.tez.screen.activity.general.OtpActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.afterTextChanged
import com.lorriro.tez.util.onActionDone
import com.lorriro.tez.util.toast
import kotlinx.android.synthetic.main.sign_in_fragment.*

class SignInFragment : TezFragment(), View.OnClickListener {

    private lateinit var viewModel: SignInViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.sign_in_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to this fragment, so it and its last LiveData values outlive a
        // rebuilt view.
        viewModel = ViewModelProviders.of(this).get(SignInViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initPhoneCode()
        registerListeners()
        registerObservables()
    }

    private fun registerObservables() {

        // LiveData hands its latest value to each new observer. Remembering that value here lets
        // the identity check below skip a response that was already handled, so OtpActivity is not
        // reopened when the view is rebuilt.
        val handledResponse = viewModel.requestOtpResponse.value
        viewModel.requestOtpResponse.observe(this, Observer {
            if (it === handledResponse) return@Observer
            hideLoading()

            activity?.toast(it.message)

            OtpActivity.start(activity!!, getExtras())
        })

        viewModel.requestOtpError.observe(this, Observer {
            hideLoading()
            showAlertMessage(it.message)
        })
    }

    private fun registerListeners() {

        actionSubmit.setOnClickListener(this)

        phoneCode.afterTextChanged {
            instantInputValidation(phoneCodeWrapper)
        }

        mobileNo.afterTextChanged {
            instantInputValidation(mobileNoWrapper)
        }

        mobileNo.onActionDone {
            requestOtp()
        }
    }

    // Clears the error on the edited field only when the whole form passes, so an error stays
    // until every check succeeds.
    private fun instantInputValidation(textInputLayout: TextInputLayout) {
        if (validateInputs())
            clearInputError(textInputLayout)
    }

    private fun initPhoneCode() {
        appVersion.text = "Version 1.0.46"

        // Only the mobile number's text reaches requestOtp and the extras; this field is only
        // checked for being empty.
        phoneCode.setText("+91")
    }

    override fun onClick(v: View?) {
        when (v!!.id) {

            R.id.actionSubmit -> {
                requestOtp()
            }
        }
    }

    private fun requestOtp() {
        if (validateInputs()) {
            showLoading()
            viewModel.requestOtp(mobileNo.text.toString())
        }
    }

    private fun validateInputs(): Boolean {
        // Checks run in order and only the first failure is shown. An empty code is reported
        // before the number, a 9-character number gets the invalid-mobile error, and 10 or more
        // characters pass.
        when {
            TextUtils.isEmpty(phoneCode.text) -> {
                showInputError(phoneCodeWrapper, R.string.error_required)
            }

            TextUtils.isEmpty(mobileNo.text) -> {
                showInputError(mobileNoWrapper, R.string.error_required)
            }

            isInvalidValidMobile() -> {
                showInputError(mobileNoWrapper, R.string.error_invalid_mobile)
            }

            else -> return true
        }
        return false
    }

    private fun isInvalidValidMobile(): Boolean {
        return mobileNo.text?.length!! < 10
    }

    private fun getExtras(): Bundle {
        val extras = Bundle()
        extras.putString("intent_extra_key_1", mobileNo.text.toString())
        return extras
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy(this)
    }

    companion object {
        fun newInstance() = SignInFragment()
    }
}
