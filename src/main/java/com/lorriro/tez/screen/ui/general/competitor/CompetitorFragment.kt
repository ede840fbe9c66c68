/*
 * Collects a competitor activity report and sends it through CompetitorViewModel. The user picks a
 * competitor, product and activity type from dialogs, fills in a description (and a brand name
 * when the competitor is an "other" entry), attaches images through ImagePicker and a video
 * through the system chooser, then submits. The view model's competitor list feeds both the
 * competitor and product pickers. The selected ids and the image and video file lists are the
 * shared state that submitFeedback hands over. Picked files larger than 3 MB are rejected, and the
 * getPathFromUri helpers turn a picked video Uri into a file-system path.
 */
package com.lorriro.tez.screen.ui.general.competitor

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
import com.lorriro.tez.util.Util
import com.lorriro.tez.widget.TezButton
import com.lorriro.tez.widget.TezTextInputEditText
import com.lorriro.tez.widget.TezTextView
import java.io.File

class CompetitorFragment : TezFragment(), View.OnClickListener {

    private lateinit var viewModel: CompetitorViewModel
    private lateinit var imageBucketAdapter: ImageBucketAdapter
    /**
     * Set by the competitor picker. showProductPicker reads it to find that competitor's products,
     * and submitFeedback sends it. resetForm does not touch it, so it keeps the last choice after
     * a submit.
     */
    private var selectedCompetitorId: Int? = 0
    private var selectedProductId: Int? = 0
    /**
     * Holds the most recently picked image file. It is set in onActivityResult and cleared by
     * resetForm and by the image adapter's item click.
     */
    private var file: File? = null
    /**
     * Holds the most recently picked video, built from the path that getPathFromUri resolves.
     */
    private var videoFile: File? = null
    /**
     * Kept in step with selectedImageList: each accepted image adds one Uri here and one File
     * there, and every place that clears one list also clears the other.
     */
    private val imageBucketList = ArrayList<ImageBucket>()
    private val selectedImageList = ArrayList<File>()
    /**
     * Each accepted video is appended here, so a second pick adds another file rather than
     * replacing the first.
     */
    private val selectedVideoList = ArrayList<File>()
    /**
     * Request code for the video chooser. onActivityResult matches it to pick the video branch.
     */
    private val REQUEST_CODE_GALLERY_FILES = 3

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.competitor_fragment_latest, container, false)
    }

    /**
     * The adapter starts on an empty list so the lateinit field is set before any image result
     * arrives. onActivityResult later replaces it with one bound to imageBucketList.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        imageBucketAdapter = ImageBucketAdapter(requireContext(), ArrayList())
        registerListeners()
    }

    /**
     * The view model is obtained here because onCreate runs before onViewCreated.
     * registerObservableListeners and fetchRemoteData both need it to exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(CompetitorViewModel::class.java)
    }

    /**
     * Click and text listeners come first, then the observers, then the first lookup. This order
     * means the lookup's response or error always finds its observers attached.
     */
    private fun registerListeners() {
        registerListener()
        registerObservableListeners()
        fetchRemoteData()
    }

    /**
     * Starts the lookup state in TezFragment, then asks the view model for the competitor list.
     * The result comes back through the competitorListResponse or competitorListError observer.
     * The lookUpButton repeats this call.
     */
    private fun fetchRemoteData() {
        startLookUp()
        viewModel.competitorList()
    }

    /**
     * The competitor, product and activity fields open pick-lists on click rather than relying on
     * typing. The five afterTextChanged hooks re-check each field whenever its text changes,
     * including when a picker or resetForm sets it.
     */
    private fun registerListener() {
        requireView().findViewById<TezTextView>(R.id.addImages).setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.bgPhotoHolder).setOnClickListener(this)
        requireView().findViewById<TezButton>(R.id.lookUpButton).setOnClickListener(this)
        requireView().findViewById<TezButton>(R.id.actionSubmit).setOnClickListener(this)
        requireView().findViewById<TezTextInputEditText>(R.id.competitorName).setOnClickListener(this)
        requireView().findViewById<TezTextInputEditText>(R.id.product).setOnClickListener(this)
        requireView().findViewById<TezTextInputEditText>(R.id.activityType).setOnClickListener(this)
        requireView().findViewById<TezTextView>(R.id.uploadVideoText).setOnClickListener(this)

        // For example, clearing this field runs validateInputs(false), which flags the first empty
        // required field in its fixed order. That is this field unless an earlier check fails
        // first.
        requireView().findViewById<TezTextInputEditText>(R.id.competitorName).afterTextChanged {
            instantInputValidation(
                it,
                requireView().findViewById<TextInputLayout>(R.id.competitorWrapper)
            )
        }

        requireView().findViewById<TezTextInputEditText>(R.id.product).afterTextChanged {
            instantInputValidation(
                it,
                requireView().findViewById<TextInputLayout>(R.id.productWrapper)
            )
        }

        requireView().findViewById<TezTextInputEditText>(R.id.description).afterTextChanged {
            instantInputValidation(
                it,
                requireView().findViewById<TextInputLayout>(R.id.descriptionWrapper)
            )
        }
        requireView().findViewById<TezTextInputEditText>(R.id.brandName).afterTextChanged {
            instantInputValidation(
                it,
                requireView().findViewById<TextInputLayout>(R.id.brandNameWrapper)
            )
        }
        requireView().findViewById<TezTextInputEditText>(R.id.activityType).afterTextChanged {
            instantInputValidation(
                it,
                requireView().findViewById<TextInputLayout>(R.id.activityWrapper)
            )
        }
    }

    private fun registerObservableListeners() {
        // These observers use the view as lifecycle owner, so they are bound to the view's
        // lifetime.
        viewModel.competitorListResponse.observe(
            viewLifecycleOwner,
            Observer {
                // Only ends the lookup state. The list itself is read later through
                // competitorListResponse.value by the pickers.
                lookUpCompleted()
            })
        viewModel.competitorListError.observe(
            viewLifecycleOwner,
            Observer {
                showLookUpMessage(it.message, true)
            })
        viewModel.competitorResponse.observe(
            viewLifecycleOwner,
            Observer {
                // On a successful create, the form is emptied first, then the server message is
                // shown, then the loading started in submitFeedback is hidden.
                resetForm()
                showAlertMessage(it.message)
                hideLoading()
            })
        viewModel.competitorError.observe(
            viewLifecycleOwner,
            Observer {
                // Hides the loading from submitFeedback in the error case as well, so the form
                // stays usable for another attempt.
                hideLoading()
                showAlertMessage(it.message)
            })
    }

    /**
     * Empties both image lists and the video list, clears every text field and returns the image
     * area to its empty state: placeholder, icon and upload label visible, with the recycler and
     * the add-more link hidden. The brand name field is hidden again.
     */
    private fun resetForm() {
        imageBucketList.clear()
        selectedImageList.clear()
        selectedVideoList.clear()
        file = null
        requireView().findViewById<TezTextInputEditText>(R.id.competitorName).setText(null)
        requireView().findViewById<TezTextInputEditText>(R.id.product).setText(null)
        requireView().findViewById<TezTextInputEditText>(R.id.description).setText(null)
        requireView().findViewById<TezTextInputEditText>(R.id.brandName).setText(null)
        requireView().findViewById<TezTextInputEditText>(R.id.activityType).setText(null)
        // Clears the displayed video path. selectedVideoList has already been emptied above.
        requireView().findViewById<TezTextView>(R.id.uploadVideoText).setText(null)
        selectedProductId = 0
        requireView().findViewById<TezTextView>(R.id.addImages).visibility = View.GONE
        requireView().findViewById<TextInputLayout>(R.id.brandNameWrapper).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.recycler_view_image).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.bgPhotoHolder).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.imageView).visibility = View.VISIBLE
        requireView().findViewById<TezTextView>(R.id.uploadImage).visibility = View.VISIBLE

        clearInputError(requireView().findViewById<TextInputLayout>(R.id.competitorWrapper))
        clearInputError(requireView().findViewById<TextInputLayout>(R.id.descriptionWrapper))
        clearInputError(requireView().findViewById<TextInputLayout>(R.id.brandNameWrapper))
        clearInputError(requireView().findViewById<TextInputLayout>(R.id.activityWrapper))
    }

    /**
     * Both addImages and bgPhotoHolder start the same ImagePicker flow. Its result arrives in
     * onActivityResult under the image request code, and the video chooser's result arrives there
     * under REQUEST_CODE_GALLERY_FILES.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.lookUpButton -> fetchRemoteData()
            R.id.actionSubmit -> submitFeedback()
            R.id.competitorName -> showCompetitorPicker()
            R.id.product -> showProductPicker()
            R.id.activityType -> showActivityTypePicker()
            R.id.addImages -> {
                ImagePicker.with(this)
                    .start()
            }
            R.id.bgPhotoHolder -> {
                ImagePicker.with(this)
                    .start()
            }
            R.id.uploadVideoText -> {
                videoPicker()
            }
            else -> {
                // Do Nothing
            }
        }
    }

    private fun videoPicker() {
        val intent = Intent()
        intent.action = Intent.ACTION_GET_CONTENT
        intent.type = "video/*"
        startActivityForResult(Intent.createChooser(intent, "Select a Video "), REQUEST_CODE_GALLERY_FILES)
    }

    /**
     * Offers a fixed list of eight labels. The chosen label's text goes into the activityType
     * field and is submitted as that string.
     */
    private fun showActivityTypePicker() {
        val activityList = ArrayList<CharSequence>()
        activityList.add("Schemes")
        activityList.add("New Model Launches")
        activityList.add("Flash sale/Price drop")
        activityList.add("Merchandising/In shop assets")
        activityList.add("Competitor Display")
        activityList.add("Category Sales")
        activityList.add("Count of ISPs Deployed")
        activityList.add("Fast Moving SKU's")

        val activityTypeCharArray = activityList.toTypedArray()
        val builder = AlertDialog.Builder(requireContext())
        builder.setItems(activityTypeCharArray) { _, which ->
            requireView().findViewById<TezTextInputEditText>(R.id.activityType).setText(activityTypeCharArray[which])
        }
        builder.show()
    }

    private fun submitFeedback() {
        // Nothing is sent unless validateInputs passes. showLoading is undone by hideLoading in
        // both the competitorResponse and competitorError observers.
        if (validateInputs(true)) {
            showLoading()
            val competitorId = selectedCompetitorId
            // This may be null when the picked product entry had a null productId. It is passed on
            // as-is.
            val productId = selectedProductId
            val description = requireView().findViewById<TezTextInputEditText>(R.id.description).text.toString()
            val brandName = requireView().findViewById<TezTextInputEditText>(R.id.brandName).text.toString()
            val activityType = requireView().findViewById<TezTextInputEditText>(R.id.activityType).text.toString()
            viewModel.createCompetitor(competitorId, productId, description, brandName, activityType, selectedImageList, selectedVideoList)
        }
    }

    /**
     * Checks run in a fixed order and stop at the first empty field, so at most one error is shown
     * per call. Brand name is only required while its wrapper is visible. Example: with competitor
     * "Others", an empty brand name and an empty product, only brandNameWrapper gets the error.
     */
    private fun validateInputs(submit: Boolean): Boolean {
        var valid = false
        if (TextUtils.isEmpty(requireView().findViewById<TezTextInputEditText>(R.id.competitorName).text)) {
            showInputError(
                requireView().findViewById<TextInputLayout>(R.id.competitorWrapper),
                R.string.error_required
            )
        } else if (requireView().findViewById<TextInputLayout>(R.id.brandNameWrapper).visibility == View.VISIBLE && TextUtils.isEmpty(requireView().findViewById<TezTextInputEditText>(R.id.brandName).text)) {
            showInputError(
                requireView().findViewById<TextInputLayout>(R.id.brandNameWrapper),
                R.string.error_required
            )
        }
        else if (TextUtils.isEmpty(requireView().findViewById<TezTextInputEditText>(R.id.product).text)) {
            showInputError(
                requireView().findViewById<TextInputLayout>(R.id.productWrapper),
                R.string.error_required
            )
        }
        else if (TextUtils.isEmpty(requireView().findViewById<TezTextInputEditText>(R.id.description).text)) {
            showInputError(
                requireView().findViewById<TextInputLayout>(R.id.descriptionWrapper),
                R.string.error_required
            )
        } else if (TextUtils.isEmpty(requireView().findViewById<TezTextInputEditText>(R.id.activityType).text)) {
            showInputError(
                requireView().findViewById<TextInputLayout>(R.id.activityWrapper),
                R.string.error_required
            )
        } else {
            valid = true
        }
        return valid
    }

    /**
     * Non-empty text clears just this field's error. Empty text reruns the full validation, which
     * may flag a different field.
     */
    private fun instantInputValidation(inputField: String, textInputLayout: TextInputLayout) {
        if (!TextUtils.isEmpty(inputField)) {
            clearInputError(textInputLayout)
        } else {
            validateInputs(false)
        }
    }

    /**
     * True while no image is held in file.
     */
    private fun hasFileNotSelected(): Boolean {
        return file == null
    }

    private fun showCompetitorPicker() {
        // Returns without a dialog when the competitor list has not loaded yet.
        val competitors = viewModel.competitorListResponse.value ?: return
        // Names keep the list's order, so the dialog index which maps back to competitors[which].
        val competitorList = competitors.map { competitor -> competitor.name }.toTypedArray()
        val builder = AlertDialog.Builder(requireContext())
        builder.setItems(competitorList) { _, which ->
            requireView().findViewById<TezTextInputEditText>(R.id.competitorName).setText(competitorList[which])
            selectedCompetitorId = competitors[which].competitorId
            // A product belongs to one competitor, so a new competitor choice clears the product
            // text and id.
            requireView().findViewById<TezTextInputEditText>(R.id.product).setText(null)
            selectedProductId = 0

            // Brand name is shown when the lowercased competitor name contains "other", for
            // example "Others". Otherwise it is hidden and skipped by validateInputs.
            if(requireView().findViewById<TezTextInputEditText>(R.id.competitorName).text
                    .toString().toLowerCase().contains("other")) {
                requireView().findViewById<TextInputLayout>(R.id.brandNameWrapper).visibility = View.VISIBLE
            }
            else {
                requireView().findViewById<TextInputLayout>(R.id.brandNameWrapper).visibility = View.GONE
            }

        }
        builder.show()
    }

    private fun showProductPicker() {
        val competitors = viewModel.competitorListResponse.value
        val competitorId = selectedCompetitorId
        // The product list comes from the competitor matching selectedCompetitorId. If there is no
        // match, or no products, the method returns, so a competitor must be picked first.
        val competitor = competitors?.firstOrNull { it.competitorId == competitorId }
        val products = competitor?.competitorProduct
        if (products.isNullOrEmpty()) {
            return
        }
        // Labels are divisionName values in product order. A null product entry shows a null
        // label, and its id becomes null when picked.
        val productList = products.map { product -> product?.divisionName }.toTypedArray()
        val builder = AlertDialog.Builder(requireContext())
        builder.setItems(productList) { _, which ->
            requireView().findViewById<TezTextInputEditText>(R.id.product).setText(productList[which])
            selectedProductId = products[which]?.productId
        }
        builder.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results that carry a Uri are handled. The two request-code branches
        // below split image results from video results.
        if (resultCode == Activity.RESULT_OK && null != data?.data) {
            // Request code used by the image picker
            if (requestCode == 2404) {
                try {
                    val imageUri = data?.data
                    // On the first image, the empty placeholder gives way to the recycler and the
                    // add-more link. Later images find the placeholder already hidden and skip
                    // this step.
                    if (requireView().findViewById<ConstraintLayout>(R.id.bgPhotoHolder).visibility == View.VISIBLE) {
                        requireView().findViewById<TezTextView>(R.id.addImages).visibility =
                            View.VISIBLE
                        requireView().findViewById<RecyclerView>(R.id.recycler_view_image).visibility =
                            View.VISIBLE
                        requireView().findViewById<ConstraintLayout>(R.id.bgPhotoHolder).visibility =
                            View.GONE
                        requireView().findViewById<ImageView>(R.id.imageView).visibility = View.GONE
                        requireView().findViewById<TezTextView>(R.id.uploadImage).visibility =
                            View.GONE
                    }

                    file = ImagePicker.getFile(data)!!
                    // Size comes from Util.getFileSizeInMB and the check is strictly greater than
                    // 3. A 3.5 MB image is rejected, while exactly 3 is accepted.
                    if (file?.let { Util.getFileSizeInMB(it) }!! > 3) {
                        showAlertMessage(getString(R.string.error_file_size))
                    } else {
                        // Displaying selected image to GUI
                        val uploadImage = imageUri
                        imageBucketList.add(ImageBucket(uploadImage!!))
                        selectedImageList.add(file!!)
                        // A new adapter is built over the shared imageBucketList on every accepted
                        // image, and a horizontal layout manager is attached again, so the row
                        // shows all images picked so far.
                        imageBucketAdapter = ImageBucketAdapter(requireContext(), imageBucketList)
                        val layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
                        requireView().findViewById<RecyclerView>(R.id.recycler_view_image).adapter =
                            imageBucketAdapter
                        requireView().findViewById<RecyclerView>(R.id.recycler_view_image).layoutManager =
                            layoutManager

                        // The item click clears the picked images, the single file field and
                        // resets the visibility of the views.
                        imageBucketAdapter.setOnItemClick {
                            file = null
                            imageBucketList.clear()
                            selectedImageList.clear()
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
                } catch (e: Exception) {
                    // Any exception while handling the image is caught here and not shown to the
                    // user.
                    e.message
                }
            }
            if (REQUEST_CODE_GALLERY_FILES == requestCode) {
                val selectedVideoUri = data?.data!!
                // When the Uri cannot be resolved to a path, the method returns here, so no text
                // is shown and videoFile is not changed.
                val selectedVideoPath = getPathFromUri(requireActivity(), selectedVideoUri) ?: return
                requireView().findViewById<TezTextView>(R.id.uploadVideoText).setText(selectedVideoPath)

                // A Uri that getPathFromUri cannot resolve gives a null path, and nothing more is
                // done with it above.
                videoFile = File(selectedVideoPath)

                // Uses the same 3 MB limit as images. On rejection the displayed path is cleared,
                // but videoFile still holds the rejected file and it is not added to the list.
                if (videoFile?.let { Util.getFileSizeInMB(it) }!! > 3) {
                    showAlertMessage(getString(R.string.error_file_size))
                    requireView().findViewById<TezTextView>(R.id.uploadVideoText).setText(null)
                } else {
                    selectedVideoList.add(videoFile!!)

                }
            }
        } else if (resultCode == ImagePicker.RESULT_ERROR) {
            // ImagePicker reports its own failures with RESULT_ERROR. The error text it carries in
            // data is shown.
            showAlertMessage(ImagePicker.getError(data))
        }
    }

    /**
     * Document Uris on API 19 and above are resolved by their provider authority. Other content
     * Uris are queried for their _data column, and file Uris return their path. Anything else,
     * including unmatched document providers, gives null.
     */
    fun getPathFromUri(context: Context, uri: Uri): String? {
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // A document id such as "primary:Movies/clip.mp4" splits into type "primary" and
                // "Movies/clip.mp4". The result is the external storage root plus
                // "/Movies/clip.mp4".
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]
                if ("primary".equals(type, ignoreCase = true)) {
                    // For primary storage the relative part in split[1] is appended to the
                    // storage root. Non-primary volumes fall through to the null at the end.
                    return Environment.getExternalStorageDirectory().absolutePath + "/" + split[1]
                }
            } else if (isDownloadsDocument(uri)) {
                // The download id must parse as a Long. A non-numeric id makes the whole method
                // return null.
                val id = DocumentsContract.getDocumentId(uri)
                val contentUri = ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"),
                    id.toLongOrNull() ?: return null
                )
                return getDataColumn(context, contentUri, null, null)
            } else if (isMediaDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // An id such as "video:42" gives type "video" and row id "42". The row is then
                // looked up in the video MediaStore table with _id=?.
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]
                var contentUri: Uri? = null
                if ("image" == type) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                } else if ("video" == type) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                } else if ("audio" == type) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }
                val selection = "_id=?"
                val selectionArgs = arrayOf(split[1])
                return getDataColumn(context, contentUri!!, selection, selectionArgs)
            }
        } else if ("content".equals(uri.scheme, ignoreCase = true)) {
            // For Uris matched by isGooglePhotosUri, the last path segment is returned without a
            // query. Any other content Uri goes through getDataColumn with no selection.
            return if (isGooglePhotosUri(uri)) uri.lastPathSegment else getDataColumn(
                context,
                uri,
                null,
                null
            )
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            return uri.path
        }

        return null
    }

    /**
     * The next four checks compare the Uri authority with a fixed provider name, and each is used
     * only inside getPathFromUri.
     */
    fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    fun isGooglePhotosUri(uri: Uri): Boolean {
        return "com.google.android.apps.photos.content" == uri.authority
    }

    /**
     * Queries only the _data column and returns its value from the first row. It returns null when
     * the resolver gives no cursor or no rows. The finally block closes the cursor on every path,
     * including the early return and any exception from getColumnIndexOrThrow.
     */
    fun getDataColumn(
        context: Context, uri: Uri, selection: String?,
        selectionArgs: Array<String>?
    ): String? {
        var cursor: Cursor? = null
        val column = "_data"
        val projection = arrayOf(column)

        try {
            cursor = context.contentResolver.query(
                uri, projection, selection, selectionArgs,
                null
            )
            if (cursor != null && cursor.moveToFirst()) {
                val column_index = cursor.getColumnIndexOrThrow(column)
                return cursor.getString(column_index)
            }
        } finally {
            if (cursor != null)
                cursor.close()
        }
        return null
    }

    /**
     * Gets the view model again for this fragment and passes the fragment to its onDestroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        viewModel = ViewModelProviders.of(this).get(CompetitorViewModel::class.java)
        viewModel.onDestroy(this)
    }

    companion object {
        /**
         * Creates the fragment with no arguments. All its state is set up later in onCreate and
         * onViewCreated.
         */
        fun newInstance(): CompetitorFragment { return CompetitorFragment() }
    }
}
