/*
 * Runs a feedback form where the user picks one or more subjects from a multi-choice dialog,
 * writes a description, fills a serial field when it is shown, and attaches images and videos.
 * onViewCreated wires click and text listeners, registers the view model's LiveData observers and
 * then requests the subject list. Those observers end the lookup, or after a submit they reset the
 * form and show the returned message. Picked media comes back through onActivityResult, which
 * rejects files whose Util.getFileSizeInMB exceeds 3 and appends the rest to selectedImageList or
 * selectedVideoList. submitFeedback passes those lists to the view model. getPathFromUri and its
 * helpers turn a video Uri into a file path.
 */
package com.lorriro.tez.screen.ui.general.suggestions

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.material.textfield.TextInputLayout
import com.lorriro.tez.R
import com.lorriro.tez.adapter.ImageBucketAdapter
import com.lorriro.tez.adapter.setOnItemClick
import com.lorriro.tez.model.ImageBucket
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.afterTextChanged
import com.lorriro.tez.util.nullOrValue
import com.lorriro.tez.util.Util
import com.lorriro.tez.widget.TezButton
import com.lorriro.tez.widget.TezTextInputEditText
import com.lorriro.tez.widget.TezTextView

/**
 * The fragment is itself the click listener for every view registered in registerListener, and
 * onClick dispatches on the view id.
 */
class SuggestionsFeedbackFragment : TezFragment(), View.OnClickListener {

    private lateinit var viewModel: SuggestionsFeedbackViewModel
    /**
     * Keys are the chosen subject texts and values are their indexes in the dialog list.
     * showSubjectPicker replaces the whole map when OK is pressed and resetForm clears it; only
     * the keys are read back.
     */
    private var mSelectedSubjects = HashMap<String, Int>()
    /**
     * Holds the last image file taken from ImagePicker. resetForm and a thumbnail click set it
     * back to null, and hasFileNotSelected tests it.
     */
    private var file: java.io.File? = null
    /**
     * Holds the File built from the path resolved for the last picked video.
     */
    private var videoFile: java.io.File? = null
    /**
     * Assigned first in onViewCreated with an empty list, then replaced by a new adapter over
     * imageBucketList each time an image is accepted.
     */
    private lateinit var imageBucketAdapter: ImageBucketAdapter
    /**
     * Kept in step with selectedImageList: each accepted image adds its Uri here and its File
     * there, and resetForm clears both lists.
     */
    private val imageBucketList = ArrayList<ImageBucket>()
    private val selectedImageList = ArrayList<java.io.File>()
    /**
     * Request code for the video chooser, matched again in onActivityResult.
     */
    private val REQUEST_CODE_GALLERY_FILES = 3
    /**
     * Every accepted video is appended here, and the whole list goes to viewModel.feedback.
     */
    private val selectedVideoList = ArrayList<java.io.File>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.feedback_fragment_latest, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is obtained in onCreate, so it exists before onViewCreated registers
        // observers and issues the first request.
        viewModel = ViewModelProviders.of(this).get(SuggestionsFeedbackViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter field is initialised here so it is never unset before the first image
        // arrives.
        imageBucketAdapter = ImageBucketAdapter(requireContext(), ArrayList())

        // Listeners and observers are registered before fetchRemoteData, so the subject response
        // has an observer when the request is made.
        registerListener()
        registerObservableListeners()
        fetchRemoteData()
    }

    private fun fetchRemoteData() {
        // startLookUp opens the lookup state. The feedbackSubjectResponse observer closes it, and
        // the error observer shows the message instead. The lookUpButton calls this method again.
        startLookUp()
        viewModel.feedbackSubjects()
    }

    private fun registerObservableListeners() {
        // The value is not used here. showSubjectPicker later reads it through
        // feedbackSubjectResponse.value.
        viewModel.feedbackSubjectResponse.observe(this, Observer {
            lookUpCompleted()
        })

        // After a successful submit the form is cleared first, then the loading indicator started
        // in submitFeedback is hidden and the message is shown.
        viewModel.feedbackResponse.observe(this, Observer {
            resetForm()
            hideLoading()
            showAlertMessage(it.message)
        })

        viewModel.feedbackSubjectError.observe(this, Observer {
            showLookUpMessage(it.message, true)
        })

        // A failed submit hides the loading indicator but leaves the entered text and attachments
        // in place.
        viewModel.feedbackError.observe(this, Observer {
            hideLoading()
            showAlertMessage(it.message)
        })
    }

    private fun resetForm() {
        // All three attachment lists are emptied, so a later submit sends none of the earlier
        // files.
        imageBucketList.clear()
        selectedImageList.clear()
        selectedVideoList.clear()
        file = null
        requireView().findViewById<TezTextInputEditText>(R.id.subject).setText(null)
        requireView().findViewById<TezTextInputEditText>(R.id.description).setText(null)
        requireView().findViewById<TezTextInputEditText>(R.id.productSlNo).setText(null)
        mSelectedSubjects.clear()
        // The label that displayed the chosen video path is cleared here.
        requireView().findViewById<TezTextView>(R.id.uploadVideoText).setText(null)
        // show photo select
        requireView().findViewById<TezTextView>(R.id.addImages).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.recycler_view_image).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.bgPhotoHolder).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.imageView).visibility = View.VISIBLE
        requireView().findViewById<TezTextView>(R.id.uploadImage).visibility = View.VISIBLE

        // The subject is now empty, which validateInputs treats as an error, so any error on the
        // subject wrapper is removed here.
        clearInputError(requireView().findViewById<TextInputLayout>(R.id.subjectWrapper))

        // Focus moves to focusableView, so none of the cleared inputs keeps focus.
        requireView().findViewById<View>(R.id.focusableView).requestFocus()
    }

    private fun registerListener() {
        requireView().findViewById<TezTextView>(R.id.addImages).setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.bgPhotoHolder).setOnClickListener(this)
        requireView().findViewById<TezButton>(R.id.actionSubmit).setOnClickListener(this)
        requireView().findViewById<TezTextInputEditText>(R.id.subject).setOnClickListener(this)
        requireView().findViewById<TezButton>(R.id.lookUpButton).setOnClickListener(this)
        requireView().findViewById<TezTextView>(R.id.uploadVideoText).setOnClickListener(this)
        // Non-empty text clears this field's own error. Empty text runs validateInputs(false),
        // which flags the first empty required field in its order, not always this one. For
        // example, clearing the description while the subject is empty marks the subject.
        requireView().findViewById<TezTextInputEditText>(R.id.subject)
            .afterTextChanged {
                instantInputValidation(
                    it,
                    requireView().findViewById(R.id.subjectWrapper)
                )
            }
        requireView().findViewById<TezTextInputEditText>(R.id.description)
            .afterTextChanged {
                instantInputValidation(
                    it,
                    requireView().findViewById(R.id.descriptionWrapper)
                )
            }
        requireView().findViewById<TezTextInputEditText>(R.id.productSlNo)
            .afterTextChanged {
                instantInputValidation(
                    it,
                    requireView().findViewById(R.id.productSlNoWrapper)
                )
            }
    }

    override fun onClick(view: View?) {
        // A null view throws here, and ids not listed below are ignored.
        when (view!!.id) {
            R.id.actionSubmit -> submitFeedback()
            R.id.lookUpButton -> fetchRemoteData()
            R.id.subject -> showSubjectPicker()

            // addImages and bgPhotoHolder open the same image picker, and its result arrives in
            // onActivityResult.
            R.id.addImages -> ImagePicker.with(this)
                .start()

            R.id.bgPhotoHolder -> ImagePicker.with(this)
                .start()

            R.id.uploadVideoText -> videoPicker()

        }
    }

    private fun videoPicker() {
        val intent = Intent()
        intent.action = Intent.ACTION_GET_CONTENT
        intent.type = "video/*"
        startActivityForResult(
            Intent.createChooser(intent, "Select a Video "),
            REQUEST_CODE_GALLERY_FILES
        )
    }

    companion object {
        fun newInstance(): SuggestionsFeedbackFragment {
            return SuggestionsFeedbackFragment()
        }
    }

    private fun submitFeedback() {
        // Nothing is sent unless validation passes. The loading indicator shown next is hidden by
        // either the feedbackResponse observer or the feedbackError observer.
        if (validateInputs(true)) {
            showLoading()
            val subject = requireView().findViewById<TezTextInputEditText>(R.id.subject).text.toString()
            val description =
                requireView().findViewById<TezTextInputEditText>(R.id.description).text.toString()
            // The serial value is read through nullOrValue rather than taken as text.
            val serialNo = nullOrValue(requireView().findViewById(R.id.productSlNo))

            viewModel.feedback(subject, description, serialNo, selectedImageList,selectedVideoList)
        }
    }

    /**
     * Checks the subject first, then the serial (only while its wrapper is visible), then the
     * description. It stops at the first empty field, shows error_required on its wrapper and
     * returns false, and returns true only when all checks pass. For example, subject "A", serial
     * hidden and description empty gives a description error and false.
     */
    private fun validateInputs(submit: Boolean): Boolean {
        if (TextUtils.isEmpty(requireView().findViewById<TezTextInputEditText>(R.id.subject).text)) {
            showInputError(requireView().findViewById(R.id.subjectWrapper), R.string.error_required)
        } else if (requireView().findViewById<TextInputLayout>(R.id.productSlNoWrapper).visibility == View.VISIBLE
            && TextUtils.isEmpty(requireView().findViewById<TezTextInputEditText>(R.id.productSlNo).text)
        ) {
            showInputError(
                requireView().findViewById(R.id.productSlNoWrapper),
                R.string.error_required
            )
        } else if (TextUtils.isEmpty(requireView().findViewById<TezTextInputEditText>(R.id.description).text)) {
            showInputError(
                requireView().findViewById(R.id.descriptionWrapper),
                R.string.error_required
            )
        } else {
            return true
        }
        return false
    }

    /**
     * Runs from every afterTextChanged callback set in registerListener.
     */
    private fun instantInputValidation(inputField: String, textInputLayout: TextInputLayout) {
        when {
            !TextUtils.isEmpty(inputField) -> clearInputError(textInputLayout)
            else ->
                validateInputs(false)
        }

    }

    private fun hasFileNotSelected(): Boolean {
        return file == null
    }


    /**
     * Works on a copy of mSelectedSubjects, so Cancel leaves the earlier selection untouched. If
     * the subject list has not loaded (value is null), no dialog is shown.
     */
    private fun showSubjectPicker() {
        val clonedSelectedSubjectMap = HashMap(mSelectedSubjects)
        val predefinedSubjectList = viewModel.feedbackSubjectResponse.value ?: return
        val subjects = predefinedSubjectList.map { it.subject }.toTypedArray()
        // Each row starts checked when its subject text is already a key in the copy.
        val selectedItems = BooleanArray(predefinedSubjectList.size)

        predefinedSubjectList.forEachIndexed { index, feedbackSubjectItem ->
            selectedItems[index] = clonedSelectedSubjectMap.containsKey(feedbackSubjectItem.subject)
        }

        val dialog = AlertDialog.Builder(requireContext())
        // Ticking a row puts its subject into the copy with its index, and unticking removes it.
        dialog.setMultiChoiceItems(subjects, selectedItems) { _, which, isChecked ->
            if (isChecked) {
                // If the item is checked, add it to the clonedSelectedSubjectMap
                subjects[which]?.let { clonedSelectedSubjectMap[it] = which }
            } else {
                // If the item is unchecked, remove it from the clonedSelectedSubjectMap
                clonedSelectedSubjectMap.remove(subjects[which])
            }
        }
        dialog.setPositiveButton(R.string.common_ok) { dialogInterface, _ ->
            // Clear the current selection
            val totalSelected = clonedSelectedSubjectMap.size
            requireView().findViewById<TezTextInputEditText>(R.id.subject).text?.clear()

            // Append the selected items, comma separated
            clonedSelectedSubjectMap.keys.forEachIndexed { position, key ->
                requireView().findViewById<TezTextInputEditText>(R.id.subject).append(key)
                if (totalSelected - 1 > position)
                    requireView().findViewById<TezTextInputEditText>(R.id.subject).append(", ")
                dialogInterface.dismiss()
            }

            // Update the mSelectedSubjects map
            mSelectedSubjects = clonedSelectedSubjectMap

            // Show or hide the productSlNo field based on the updated selection
            val selectedSubject = requireView().findViewById<TezTextInputEditText>(R.id.subject).text?.toString()
            // The serial field is shown only when the joined subject text contains "customer
            // service" in any letter case. validateInputs requires the serial only while it is
            // shown.
            val productIdWrapper = requireView().findViewById<TextInputLayout>(R.id.productSlNoWrapper)
            if (selectedSubject != null &&
                selectedSubject.toLowerCase().contains("customer service")
            ) {
                productIdWrapper.visibility = View.VISIBLE
            } else {
                productIdWrapper.visibility = View.GONE
            }

        }
        dialog.setNegativeButton(R.string.common_cancel) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK results are processed here. Of the other result codes, only 64 is
        // handled, in the else branch.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2404) {
                try {
                    val fileUri = data?.data
                    // The first image swaps the empty placeholder for the thumbnail strip. Later
                    // picks skip this because bgPhotoHolder is already GONE. The swap runs before
                    // the size check.
                    if (requireView().findViewById<ConstraintLayout>(R.id.bgPhotoHolder).visibility == View.VISIBLE) {
                        //hide photo select
                        requireView().findViewById<TezTextView>(R.id.addImages).visibility =
                            View.VISIBLE
                        requireView().findViewById<RecyclerView>(R.id.recycler_view_image).visibility =
                            View.VISIBLE
                        requireView().findViewById<ConstraintLayout>(R.id.bgPhotoHolder).visibility =
                            View.GONE
                        requireView().findViewById<ImageView>(R.id.imageView).visibility =
                            View.GONE
                        requireView().findViewById<TezTextView>(R.id.uploadImage).visibility =
                            View.GONE
                    }
                    // Get the picked File from the intent
                    file = ImagePicker.getFile(data)

                    // An oversized image gets an alert, and neither list changes.
                    if (Util.getFileSizeInMB(file!!) > 3) {

                        showAlertMessage(
                            getString(R.string.error_file_size)
                        )
                    } else {
                        // The intent's Uri and ImagePicker's File are added at the same index of
                        // their two lists.
                        imageBucketList.add(ImageBucket(fileUri!!))
                        selectedImageList.add(file!!)
                        // A new adapter over the full imageBucketList is built for each accepted
                        // image, and the strip is laid out horizontally.
                        imageBucketAdapter = ImageBucketAdapter(requireContext(), imageBucketList)
                        requireView().findViewById<RecyclerView>(R.id.recycler_view_image).adapter =
                            imageBucketAdapter
                        requireView().findViewById<RecyclerView>(R.id.recycler_view_image).layoutManager =
                            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

                        // Clicking any thumbnail resets file and the visibility of the views. The
                        // two image lists are not touched here.
                        imageBucketAdapter.setOnItemClick { _ ->
                            file = null
                            //show photo select
                            requireView().findViewById<TezTextView>(R.id.addImages).visibility =
                                View.GONE
                            requireView().findViewById<RecyclerView>(R.id.recycler_view_image).visibility =
                                View.GONE
                            requireView().findViewById<ConstraintLayout>(R.id.bgPhotoHolder).visibility =
                                View.VISIBLE
                            requireView().findViewById<ImageView>(R.id.imageView).visibility =
                                View.VISIBLE
                            requireView().findViewById<TezTextView>(R.id.uploadImage).visibility =
                                View.VISIBLE
                        }
                    }
                } catch (e: Exception){
                    e.message
                }
            }
            if (requestCode == REQUEST_CODE_GALLERY_FILES) {
                // Get the url of the video
                val mVideoURI = data?.data
                // If the Uri cannot be resolved to a path, the method returns and no video is
                // recorded.
                val path: String = getPathFromUri(requireActivity(), mVideoURI!!) ?: return
                // The path is shown at once and cleared again below when the file is too large.
                requireView().findViewById<TezTextView>(R.id.uploadVideoText).setText(path)
                videoFile = java.io.File(path)

                if (Util.getFileSizeInMB(videoFile!!) > 3) {

                    showAlertMessage(
                        getString(R.string.error_file_size)
                    )
                    requireView().findViewById<TezTextView>(R.id.uploadVideoText).setText(null)
                } else {
                    // Each accepted video is appended, while the label shows only the latest path.
                    selectedVideoList.add(videoFile!!)
                }

            }
        } else if (resultCode == 64) {
            // For result code 64, the text from ImagePicker.getError(data) is shown as an alert.
            showAlertMessage(ImagePicker.getError(data))
        }
    }

    /**
     * Get a file path from a Uri. This will get the the path for Storage Access
     * Framework Documents, as well as the _data field for the MediaStore and
     * other file-based ContentProviders.
     *
     * @param context The context.
     * @param uri The Uri to query.
     */
    fun getPathFromUri(
        context: Context,
        uri: Uri
    ): String? {
        // Document Uris on API 19 and up are resolved by provider authority. Other content Uris
        // are queried for _data, except the photos authority, which returns lastPathSegment. File
        // Uris return their path, and anything else gives null.
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(
                context,
                uri
            )
        ) {
            if (isExternalStorageDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // Splits the document id at ":". For example, "primary:Movies/a.mp4" gives the
                // storage root plus "/Movies/a.mp4". Other volume types fall through to null, and
                // an id with no part after the colon has no split[1] and throws.
                val split = docId.split(":".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                val type = split[0]
                if ("primary".equals(type, ignoreCase = true)) {
                    // For primary storage this returns the storage root with the part after the
                    // colon appended.
                    return Environment.getExternalStorageDirectory().absolutePath + "/" + split[1]
                }
            } else if (isDownloadsDocument(uri)) {
                val id = DocumentsContract.getDocumentId(uri)
                // The downloads document id is parsed as a long, so a non-numeric id gives no
                // path.
                val contentUri = ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"), id.toLongOrNull() ?: return null
                )
                // The downloads id is appended to the public_downloads content Uri, and _data is
                // read from that row.
                return getDataColumn(context, contentUri, null, null)
            } else if (isMediaDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // An id such as "video:42" becomes the selection _id=? with "42" against the Video
                // media table. A type other than image, video or audio leaves contentUri null, so
                // the !! throws.
                val split =
                    docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                val type = split[0]
                var contentUri: Uri? = null
                if (type == "image") {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                } else if (type == "video") {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                } else if (type == "audio") {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }
                val selection = "_id=?"
                val selectionArgs = arrayOf(
                    split[1]
                )
                return getDataColumn(
                    context,
                    contentUri!!,
                    selection,
                    selectionArgs
                )
            }
        } else if ("content".equals(
                uri.scheme,
                ignoreCase = true
            )
        ) {
            // A photos-authority Uri returns its last path segment without any query.
            return if (isGooglePhotosUri(uri)) {
                uri.lastPathSegment
            } else getDataColumn(
                context,
                uri,
                null,
                null
            )
        } else if ("file".equals(
                uri.scheme,
                ignoreCase = true
            )
        ) {
            return uri.path
        }
        return null
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is Google Photos.
     */
    fun isGooglePhotosUri(uri: Uri): Boolean {
        return "com.google.android.apps.photos.content" == uri.authority
    }

    /**
     * Get the value of the data column for this Uri. This is useful for
     * MediaStore Uris, and other file-based ContentProviders.
     *
     * @param context The context.
     * @param uri The Uri to query.
     * @param selection (Optional) Filter used in the query.
     * @param selectionArgs (Optional) Selection arguments used in the query.
     * @return The value of the _data column, which is typically a file path.
     */
    fun getDataColumn(
        context: Context, uri: Uri, selection: String?,
        selectionArgs: Array<String>?
    ): String? {
        // Only the _data column is requested, and the value comes from the first row. It returns
        // null when the cursor is null or empty. The finally block closes the cursor on every
        // exit, including the early return.
        var cursor: Cursor? = null
        val column = "_data"
        val projection = arrayOf(
            column
        )
        try {
            cursor = context.contentResolver.query(
                uri, projection, selection, selectionArgs,
                null
            )
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws if the provider's result has no _data column.
                val column_index = cursor.getColumnIndexOrThrow(column)
                return cursor.getString(column_index)
            }
        } finally {
            cursor?.close()
        }
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel = ViewModelProviders.of(this).get(SuggestionsFeedbackViewModel::class.java)
        // After super.onDestroy, the fragment is passed to the view model's onDestroy.
        viewModel.onDestroy(this)
    }

}
