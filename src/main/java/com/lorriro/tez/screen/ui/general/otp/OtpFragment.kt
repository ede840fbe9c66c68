/*
 * Runs the screen where the user enters a four-digit one-time code, either typed or filled in from
 * an incoming SMS. The SMS path uses SmsRetriever plus an SMSBroadcastReceiver that calls back
 * into onActionPerformed. Submitting sends the value stored under "intent_extra_key_1" and the
 * code to OtpViewModel. The result opens MainActivity or MarkAttendanceActivity. Resending goes
 * through SignInViewModel, and every response or error observer hides the loading indicator first.
 * onCreate must build both view models before onViewCreated wires the receiver, listeners and
 * observers, and onDestroy detaches observers and the receiver.
 */
package com.lorriro.tez.screen.ui.general.otp

import android.content.IntentFilter
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.lorriro.tez.R
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.receivers.SMSBroadcastReceiver
import com.lorriro.tez.screen.activity.general.MarkAttendanceActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.screen.main.MainActivity
import com.lorriro.tez.screen.ui.general.signin.SignInViewModel
import com.lorriro.tez.util.toast
import com.lorriro.tez.util.onActionDone
import com.lorriro.tez.util.afterTextChanged
import kotlinx.android.synthetic.main.otp_fragment.*

class OtpFragment : TezFragment(), ActionCallback {
    private lateinit var viewModel: OtpViewModel
    private lateinit var signInViewModel: SignInViewModel
    // Created in startOtpReceiver, so onDestroy assumes onViewCreated has already run;
    // it is unregistered only if the success listener registered it.
    private lateinit var mSmsBroadcastReceiver: SMSBroadcastReceiver
    // Guards the unregister call in onDestroy and is set true only when an activity existed at
    // registration time.
    private var mIsReceiverRegistered = false
    // True after a rejected submit turned the pin lines red, so the next text change restores grey
    // exactly once.
    private var mIsErrorSet = false

    companion object {
        /**
         * Exact length required to submit; for example "123" is rejected and marked red, while
         * "1234" is sent.
         */
        private const val mPinLength = 4
        @JvmStatic
        fun newInstance(bundle: Bundle?): OtpFragment {
            val fragment = OtpFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.otp_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both view models are scoped to this fragment, so this SignInViewModel is a separate
        // instance owned by the OTP screen.
        viewModel = ViewModelProviders.of(this).get(OtpViewModel::class.java)
        signInViewModel = ViewModelProviders.of(this).get(SignInViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        startOtpReceiver()
        registerListeners()
        registerObservables()
    }

    private fun startOtpReceiver() {
        mSmsBroadcastReceiver = SMSBroadcastReceiver(this)
        // context!! throws if the fragment is detached, and the task finishes asynchronously, so
        // registration happens after onViewCreated returns.
        val task = SmsRetriever.getClient(context!!).startSmsRetriever()
        task.addOnSuccessListener {
            registerSMSBroadCastReceiver()
        }
        // Without the SMS retriever the OTP is simply typed in by hand
        task.addOnFailureListener {
        }
    }

    private fun registerSMSBroadCastReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION)
        activity?.registerReceiver(mSmsBroadcastReceiver, intentFilter)
        // Records registration only when the activity was present, because a null activity means
        // registerReceiver was never called.
        mIsReceiverRegistered = activity != null
    }

    private fun registerListeners() {
        otpSecure.onActionDone { generateToken() }
        otpSecure.afterTextChanged {
            if (mIsErrorSet) {
                setPinColor(R.color.colorDoveGrey600)
                mIsErrorSet = false
            }
        }
        actionSubmit.setOnClickListener {
            generateToken()
        }
        resendOtp.setOnClickListener {
            requestOtp()
        }
    }

    private fun generateToken() {
        // A null text gives a null length, which is not equal to 4 and so takes the error path.
        if (otpSecure.text?.length == mPinLength) {
            showLoading()
            // The value under "intent_extra_key_1" becomes the "phone" field of the token request.
            viewModel.generateToken(
                getExtraData("intent_extra_key_1").toString(),
                otpSecure.text.toString()
            )
        } else {
            mIsErrorSet = true
            setPinColor(R.color.colorRed400)
        }
    }

    private fun requestOtp() {
        showLoading()
        signInViewModel.requestOtp(getExtraData("intent_extra_key_1").toString())
    }

    private fun registerObservables() {
        viewModel.generateTokenResponse.observe(this, Observer { data ->
            hideLoading()
            // Only the exact string "true" opens MainActivity; any other value, including null,
            // opens MarkAttendanceActivity.
            if(data.attendanceStatus == "true")
                MainActivity.start(activity!!)
            else
                MarkAttendanceActivity.start(activity!!)
        })

        viewModel.generateTokenError.observe(this, Observer { error ->
            hideLoading()
            showAlertMessage(error.message)
        })

        signInViewModel.requestOtpResponse.observe(this, Observer { status ->
            hideLoading()
            activity?.toast(status.message)
        })

        signInViewModel.requestOtpError.observe(this, Observer { error ->
            hideLoading()
            showAlertMessage(error.message)
        })
    }

    private fun setPinColor(@ColorRes color: Int) {
        otpSecure.setPinLineColors(
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    context!!,
                    color
                )
            )
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes this fragment's observers from the view model's LiveData, leaving the stored
        // values intact.
        viewModel.onDestroy(this)
        signInViewModel.onDestroy(this)
        mSmsBroadcastReceiver.removeListener()
        // Skipped if the receiver was never registered, for example when starting the SMS retriever
        // failed.
        if (mIsReceiverRegistered) {
            activity?.unregisterReceiver(mSmsBroadcastReceiver)
            mIsReceiverRegistered = false
        }
    }

    // Called with the OTP read from the SMS; fill it in and submit
    override fun onActionPerformed(action: String, item: Any?) {
        otpSecure.setText(item.toString())
        generateToken()
    }
}
