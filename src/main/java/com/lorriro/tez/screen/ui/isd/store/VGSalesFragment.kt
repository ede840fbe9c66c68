/*
 * Lets the user choose a month and year, attach one or more picked files, and send them as a sales
 * record through VGSalesViewModel, showing the reply's message as a toast. Clicks on four views go
 * through one onClick dispatcher to the date picker, the file picker or submission. Each picked
 * file URI is added to fileList, which is then handed to a new FileBucketAdapter, and submission
 * reads the files back from that adapter. A success response resets the form and removes temporary
 * files, while an error only ends the loading state. The view model is created in onCreate so that
 * it exists when onViewCreated registers observers on it.
 */
package com.lorriro.tez.screen.ui.isd.store

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lorriro.tez.R
import com.lorriro.tez.adapter.FileBucketAdapter
import com.lorriro.tez.adapter.setOnItemClick
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.RemoteStatus
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.model.FileBucket
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.URIPathHelper
import com.lorriro.tez.widget.TezButton
import com.lorriro.tez.widget.TezTextInputEditText
import com.lorriro.tez.widget.TezTextView

import java.io.File
import java.util.Calendar

class VGSalesFragment : TezFragment(), View.OnClickListener {
    /**
     * Replaced by a new instance on each picked file; myValidate and submitData read its fileList,
     * so it must be the adapter built over the current picks.
     */
    private lateinit var fileBucketAdapter: FileBucketAdapter
    private lateinit var viewModel: VGSalesViewModel
    private var filePaths: ArrayList<Uri>? = null

    var files: ArrayList<File> = arrayListOf()
    /**
     * Gets one FileBucket per successful pick and is cleared by resetForm after a successful
     * submission.
     */
    private var fileList = ArrayList<FileBucket>()
    /**
     * Holds a month from 1 to 12 once a date is set, and 0 until then. For example, picking March
     * gives monthOfYear 2 and stores 3.
     */
    private var selectedMonth = 0
    private var selectedYear = 0
    companion object {
        fun newInstance() = VGSalesFragment()
        /**
         * These request codes route the picker result to onActivityResult and the permission
         * answer to onRequestPermissionsResult.
         */
        const val PICK_FILE_RESULT_CODE = 112
        const val WRITE_PERMISSION_RESULT_CODE = 131
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.v_g_sales_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same view model and its pending responses outlive
        // configuration changes.
        viewModel = ViewModelProviders.of(this).get(VGSalesViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts empty so that myValidate and submitData have an adapter to read before any file
        // is picked; it is not attached to the RecyclerView here.
        fileBucketAdapter = FileBucketAdapter(context!!, ArrayList())
        // Both calls use requireView() and the observers use the view, so they must run here,
        // after the view exists, not in onCreate.
        registerListeners()
        registerObservables()
    }

    private fun registerObservables() {
        viewModel.apply {
            // On success this ends the spinner started in submitData, restores the placeholder
            // views, empties the picked list and removes temporary files.
            vgSalesResponse.observe(
                this@VGSalesFragment,
                Observer<RemoteStatus> {
                    hideLoading()
                    resetForm()
                    deleteFileCache()
                    Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show()
                }
                )

            // On failure the form and the picked files stay as they are, so the user can submit
            // again.
            vgSalesResponseError.observe(
                this@VGSalesFragment,
                Observer<Error> {
                    hideLoading()
                    Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show()
                }
                )
        }
    }

    private fun deleteFileCache() {
        URIPathHelper().deleteTempFiles(context!!)

    }

    private fun resetForm() {
        fileList.clear()
        requireView().findViewById<TezTextView>(R.id.addFiles).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.recycler_view_files).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.bgPhotoHolder).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.imageView).visibility = View.VISIBLE
        requireView().findViewById<TezTextView>(R.id.uploadImage).visibility = View.VISIBLE

    }

    private fun registerListeners() {
        requireView().findViewById<TezTextInputEditText>(R.id.calendar).setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.bgPhotoHolder).setOnClickListener(this)
        requireView().findViewById<TezTextView>(R.id.addFiles).setOnClickListener(this)
        requireView().findViewById<TezButton>(R.id.actionSubmit).setOnClickListener(this)
    }

    /**
     * A null view throws here, and ids not listed are ignored. The placeholder and the "add files"
     * text both open the same picker.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.calendar -> openDatePickerDialog()
            R.id.actionSubmit -> submitData()

            R.id.bgPhotoHolder -> showFilePicker()
            R.id.addFiles -> showFilePicker()
            else -> {
            }
        }
    }

    private fun submitData() {
        // Loading is shown only when validation passes, and either observer hides it when the
        // request answers.
        if (myValidate()) {
            showLoading()
            // Sends the month as 1 to 12 together with the four-digit year taken from the picker.
            viewModel.postSalesRecord(context, selectedMonth, selectedYear, fileBucketAdapter.fileList)
        }
    }

    private fun myValidate(): Boolean {
        // Both checks run without returning early, so an empty date and a missing file are
        // reported on the same tap.
        var result = true
        // Only the date picker fills this field, so an empty field means no month has been chosen.
        if (requireView().findViewById<TezTextInputEditText>(R.id.calendar).text!!.isEmpty()) {
            requireView().findViewById<TezTextInputEditText>(R.id.calendar).error =
                getString(R.string.error_required)
            result = false
        }

        if (fileBucketAdapter.fileList.size == 0) {
            Toast.makeText(context, "Please add a file", Toast.LENGTH_SHORT).show()
            result = false
        }
        return result
    }

    private fun showFilePicker() {
        // The picker opens only when both read and write storage permissions are granted;
        // otherwise only write permission is requested.
        if (ContextCompat.checkSelfPermission(
                context!!,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            &&
            ContextCompat.checkSelfPermission(
                context!!,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {

            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "*/*"
            intent.also {
                val chooserIntent = Intent.createChooser(intent, "Choose a file")
                startActivityForResult(chooserIntent, PICK_FILE_RESULT_CODE)
            }

        } else {
            myRequestPermissions()
        }
    }

    private fun myRequestPermissions() {
        requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_PERMISSION_RESULT_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the write-permission request code is handled; any other code falls through without
        // action.
        when (requestCode) {
            WRITE_PERMISSION_RESULT_CODE -> {
                // An empty grantResults means the request was cancelled. When permission is
                // granted, the picker is reopened, and it checks both permissions again.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showFilePicker()
                } else {
                    // The positive action asks for permission again, so the user can go back and
                    // forth between this dialog and the system prompt.
                    showAlertMessageConfirm("This app needs storage permissions", "OK", "", object : ActionCallback {
                        override fun onActionPerformed(action: String, item: Any?) {

                            when (action) {
                                "ACTION_POSITIVE" -> {
                                    myRequestPermissions()
                                }
                            }
                        }

                    })
                }
                return
            }
        }
    }

    private fun openDatePickerDialog() {

        // The dialog opens on today's date, but only its month and year are stored.
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        val dp = DatePickerDialog(
            requireContext(), R.style.MySpinnerDatePickerStyle,
            DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                // Display Selected date in TextView
                requireView().findViewById<TezTextInputEditText>(R.id.calendar).setText("${monthOfYear+1}/$year")
                // monthOfYear is zero-based, so one is added: December arrives as 11 and is stored
                // as 12.
                selectedMonth = monthOfYear+1
                selectedYear = year

            }, year, month, day
        )

        // Hide the day spinner so that only month and year can be picked
        val dayId: Int = Resources.getSystem().getIdentifier("day", "id", "android")
        val dayPicker: View = dp.datePicker.findViewById(dayId)

        // An INVISIBLE view still takes layout space, so it is also shrunk to 20 by 20 pixels to
        // keep the gap small.
        dayPicker.layoutParams = LinearLayout.LayoutParams(20, 20)
        dayPicker.visibility = View.INVISIBLE
        dp.setTitle("Select Month/Year *")
        // The neutral button only closes the dialog; the field, selectedMonth and selectedYear
        // keep their earlier values.
        dp.setButton(
            DatePickerDialog.BUTTON_NEUTRAL,
            "reset"
        ) { dialogInterface: DialogInterface, i: Int -> dp.dismiss() }
        dp.show()

        // getButton returns the dialog's buttons only after show(), so all button styling must
        // come after that call.
        val positive = dp.getButton(DatePickerDialog.BUTTON_POSITIVE)
        val negative = dp.getButton(DatePickerDialog.BUTTON_NEGATIVE)
        val neutral = dp.getButton(DatePickerDialog.BUTTON_NEUTRAL)

        positive.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.colorTransparent
            )
        )
        negative.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.colorTransparent
            )
        )
        neutral.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.colorTransparent
            )
        )

        positive.text = "SET"
        negative.text = "Cancel"
        positive.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorAccent))
        negative.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorAccent))
        neutral.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorAccent))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // A cancelled picker or a result without a URI is ignored.
        if (resultCode == Activity.RESULT_OK) {
            intent?.let { intentData ->
                if (intentData.data != null) {
                    when (requestCode) {
                        PICK_FILE_RESULT_CODE -> {
                            // Only the first pick swaps the placeholder for the list; later picks
                            // leave the visibility unchanged.
                            if (requireView().findViewById<ConstraintLayout>(R.id.bgPhotoHolder).visibility == View.VISIBLE){
                                requireView().findViewById<TezTextView>(R.id.addFiles).visibility = View.VISIBLE
                                requireView().findViewById<RecyclerView>(R.id.recycler_view_files).visibility = View.VISIBLE
                                requireView().findViewById<ConstraintLayout>(R.id.bgPhotoHolder).visibility = View.GONE
                                requireView().findViewById<ImageView>(R.id.imageView).visibility = View.GONE
                                requireView().findViewById<TezTextView>(R.id.uploadImage).visibility = View.GONE
                            }
                            // The path is only logged. A null from getType throws
                            // NullPointerException here, before the file is added.
                            val path = URIPathHelper().getPath(context!!, intentData.data!!)
                            Log.d("onActivityResult: ", path.toString())

                            val fileType: String =
                                context!!.contentResolver.getType(intentData.data!!)!!
                            Log.d("onActivityResult: ", fileType)
                            // Each pick is appended, so picking the same file twice adds it twice.
                            fileList.add(FileBucket(intentData.data!!))
                            // The adapter, layout manager and divider are set again on every pick,
                            // so the list always shows the current fileList.
                            fileBucketAdapter = FileBucketAdapter(context!!, fileList)
                            requireView().findViewById<RecyclerView>(R.id.recycler_view_files).adapter = fileBucketAdapter
                            requireView().findViewById<RecyclerView>(R.id.recycler_view_files).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                            requireView().findViewById<RecyclerView>(R.id.recycler_view_files).addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL))
                            // Tapping any listed file hides the list and shows the placeholder
                            // again, whose click reopens the picker; the picked files stay in
                            // fileList.
                            fileBucketAdapter.setOnItemClick { _ ->

                                requireView().findViewById<TezTextView>(R.id.addFiles).visibility = View.GONE
                                requireView().findViewById<RecyclerView>(R.id.recycler_view_files).visibility = View.GONE
                                requireView().findViewById<ConstraintLayout>(R.id.bgPhotoHolder).visibility = View.VISIBLE
                                requireView().findViewById<ImageView>(R.id.imageView).visibility = View.VISIBLE
                                requireView().findViewById<TezTextView>(R.id.uploadImage).visibility = View.VISIBLE
                            }
                        }
                    }
                }
            }
        }
    }
}
