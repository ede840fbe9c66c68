/*
 * Collects a prospect sale's invoice and hands it to the host activity through ActionCallback.
 * Clicks go to onClick, which opens the date picker, the barcode scanner or the image picker, or
 * submits. The camera permission around the scanner runs through PermissionsDispatcher: the
 * generated startBarCodeScannerWithPermissionCheck asks for it, and the generated two-argument
 * onRequestPermissionsResult routes the answer to the annotated methods. Scanner and picker
 * results come back in onActivityResult. There they fill the serial number field or mBill, which
 * validateInputs then reads before submit.
 */
package com.lorriro.tez.screen.ui.general.prospectbilling

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.github.dhaval2404.imagepicker.ImagePicker
import com.lorriro.tez.R
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.screen.activity.general.BarCodeScanActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.Util
import com.lorriro.tez.util.toast
import java.io.File
import java.util.Calendar
import kotlinx.android.synthetic.main.prospect_billing_fragment.*
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

/**
 * The invoice of a prospect's sale: invoice number, date of purchase, the serial number (typed or
 * scanned) and a photo of the bill. All four are needed; the host gets them as the bundle
 * {invoiceNo, dop, serialNo, billSummary (the photo's file path)}.
 */
@RuntimePermissions
class ProspectBillingFragment : TezFragment(), View.OnClickListener {

    /**
     * Set only when a picked file passes the 3 MB check. A later valid pick replaces it, and a
     * refused one keeps the previous photo.
     */
    private var mBill: File? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.prospect_billing_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every clickable view shares this listener, and onClick dispatches on the view id.
        listOf(actionSubmit, goBack, invoiceDate, actionScan, billPhoto).forEach { it.setOnClickListener(this) }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.invoiceDate -> showPurchaseDatePicker()
            // Generated from @RuntimePermissions. It runs startBarCodeScanner directly when CAMERA
            // is granted, and otherwise goes through the rationale, denied or never-ask-again
            // callbacks below.
            R.id.actionScan -> startBarCodeScannerWithPermissionCheck()
            R.id.billPhoto -> ImagePicker.with(this).start()
            // When the host does not implement ActionCallback, the as? cast yields null and the
            // click does nothing.
            R.id.goBack -> (context as? ActionCallback)?.onActionPerformed("ACTION_GO_BACKWARD")
            R.id.actionSubmit -> if (validateInputs()) {
                (context as? ActionCallback)?.onActionPerformed("ACTION_PROSPECT_BILLING_DETAILS", Bundle().apply {
                    putString("invoiceNo", invoiceNumber.text.toString().trim())
                    putString("dop", invoiceDate.text.toString())
                    putString("serialNo", serialNumber.text.toString().trim())
                    // The !! holds because validateInputs returns true only with mBill set.
                    putString("billSummary", mBill!!.path)
                })
            }
        }
    }

    /**
     * Checks stop at the first missing field.
     */
    private fun validateInputs(): Boolean {
        // Each wrapper's old error is cleared just before its own check, so a corrected field
        // loses its error once the loop reaches it. With both invoice number and serial number
        // empty, only the invoice number wrapper shows the error.
        listOf(invoiceNumberWrapper to invoiceNumber, invoiceDateWrapper to invoiceDate, serialNumberWrapper to serialNumber).forEach { (wrapper, field) ->
            clearInputError(wrapper)
            // The text is trimmed first, so a field of spaces counts as empty.
            if (TextUtils.isEmpty(field.text?.trim())) {
                showInputError(wrapper, R.string.error_required)
                return false
            }
        }
        if (mBill == null) {
            activity?.toast(getString(R.string.warning_add_bill_photo))
            return false
        }
        return true
    }

    private fun showPurchaseDatePicker() {
        val calendar = Calendar.getInstance()
        // DatePicker months are 0-based, hence m + 1. For example, m = 2 and d = 5 give "-03-05"
        // after the zero-padded year.
        val dialog = DatePickerDialog(requireContext(), { _, y, m, d -> invoiceDate.setText(String.format("%04d-%02d-%02d", y, m + 1, d)) },
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE))
        // A purchase is dated today or earlier.
        dialog.datePicker.maxDate = calendar.timeInMillis
        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // 100 is the barcode scan request code
            requestCode == 100 && resultCode == Activity.RESULT_OK -> serialNumber.setText(data?.getStringExtra("intent_extra_data"))
            requestCode == ImagePicker.REQUEST_CODE && resultCode == Activity.RESULT_OK -> {
                // A null file from the picker leaves mBill as it was.
                val file = ImagePicker.getFile(data) ?: return
                // Photos over 3 MB are refused, as on the other upload screens.
                if (Util.getFileSizeInMB(file) > 3) {
                    showAlertMessage(getString(R.string.error_file_size))
                } else {
                    mBill = file
                    billPhoto.setImageBitmap(android.graphics.BitmapFactory.decodeFile(file.path))
                }
            }
        }
    }

    @NeedsPermission(Manifest.permission.CAMERA)
    fun startBarCodeScanner() {
        // The scanner returns its text under request code 100 with the extra "intent_extra_data",
        // handled in onActivityResult.
        BarCodeScanActivity.startActivityForResult(this, requireActivity())
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    fun onLocationDenied() {
        // Reached when the user refuses CAMERA this time; no scan starts.
        activity?.toast(getString(R.string.permission_camera_denied))
    }

    @OnShowRationale(Manifest.permission.CAMERA)
    fun showRationaleForLocation(request: PermissionRequest) {
        showRationaleDialog(R.string.permission_camera_rationale, request)
    }

    @OnNeverAskAgain(Manifest.permission.CAMERA)
    fun onLocationNeverAskAgain() {
        activity?.toast(getString(R.string.permission_camera_never_ask_again))
    }

    private fun showRationaleDialog(@StringRes messageResId: Int, request: PermissionRequest) {
        // The dialog cannot be cancelled, so the request always ends in proceed or cancel. In
        // PermissionsDispatcher, proceed shows the system prompt, and cancel leads to the denied
        // callback.
        AlertDialog.Builder(requireContext())
            .setPositiveButton(R.string.action_allow) { _, _ -> request.proceed() }
            .setNegativeButton(R.string.action_deny) { _, _ -> request.cancel() }
            .setCancelable(false)
            .setMessage(messageResId)
            .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // This two-argument overload is generated by PermissionsDispatcher and routes the result
        // to startBarCodeScanner or the denial methods.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    companion object {
        @JvmStatic
        fun newInstance() = ProspectBillingFragment()
    }
}
