/*
 * Walks one form through VGDisplayViewModel. Product groups load at start, and a group's products
 * load when a group is chosen. A scan looks up a product and fills in both the group and the
 * product from it. Each response arrives on a LiveData observed in registerObservables, and every
 * error only hides loading and shows an alert. Saving creates or updates the record, and its
 * response then either finishes the screen or starts the photo upload, whose response finishes it.
 */
package com.lorriro.tez.screen.ui.isd.store

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.lorriro.tez.R
import com.lorriro.tez.model.Hygiene
import com.lorriro.tez.model.ProductGroupItem
import com.lorriro.tez.model.isd.StoreDivisionListing
import com.lorriro.tez.screen.activity.general.BarCodeScanActivity
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezTextInputEditText
import com.lorriro.tez.widget.TezTextView
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.RuntimePermissions
import java.io.File

/**
 * Adds a VG display (hygiene) record: product group, product (picked from the group's list or
 * scanned), units on display and photos taken with the camera. With the extra "edit" true it
 * updates the record passed as "data" in the "bundle" extra. The photos are uploaded once the
 * record is saved, under its id.
 */
@RuntimePermissions
class AddVGDisplayActivity : TezActivity(), View.OnClickListener {

    companion object {
        /**
         * Request codes that tell the camera result from the scanner result in onActivityResult.
         */
        private const val REQUEST_PHOTO = 101
        private const val REQUEST_SCAN = 102
    }

    private lateinit var viewModel: VGDisplayViewModel
    /**
     * Set only in edit mode; its id makes save update instead of create.
     */
    private var record: Hygiene? = null
    private var groups: List<ProductGroupItem> = listOf()
    private var products: List<StoreDivisionListing> = listOf()
    /**
     * Both ids must be set before save. Choosing another group clears the product, since a product
     * belongs to its group.
     */
    private var groupId: Int? = null
    private var productId: Int? = null
    /**
     * JPEG files in the cache directory, in the order the photos were taken.
     */
    private val photos = ArrayList<File>()
    /**
     * Id returned by a successful save. If the upload then fails and the user submits again, save
     * updates this record instead of creating a second one.
     */
    private var savedId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        layoutInflater.inflate(R.layout.add_v_g_display_activity, findViewById<FrameLayout>(R.id.fragmentContainer))
        enableHomeUp(R.string.title_vg_display)
        showVGLogo(true)
        viewModel = ViewModelProviders.of(this).get(VGDisplayViewModel::class.java)

        if (intent.getBooleanExtra("edit", false)) {
            record = intent.getBundleExtra("bundle")?.getSerializable("data") as Hygiene?
            record?.let {
                groupId = it.groupId
                productId = it.productId
                findViewById<TezTextView>(R.id.productGroup).text = it.groupName
                findViewById<TezTextView>(R.id.productName).text = it.materialDescription
                findViewById<TezTextInputEditText>(R.id.units).setText(it.value.toString())
                // Loads the record's group products, so the product can be changed without picking
                // the group again.
                viewModel.getProducts(it.groupId)
            }
        }
        for (id in listOf(R.id.productGroup, R.id.productName, R.id.actionScan, R.id.photo, R.id.actionSubmit)) {
            findViewById<View>(id).setOnClickListener(this)
        }
        registerObservables()
        // Groups load once at start; the group dialog lists whatever has arrived, which is nothing
        // before the response.
        viewModel.getProductsGroup()
    }

    private fun registerObservables() {
        viewModel.productCategoryResponse.observe(this, Observer { groups = it })
        viewModel.productResponse.observe(this, Observer { products = it.listing })
        // Result of a scan. It replaces both selections and reloads that group's products.
        viewModel.productInfoResponse.observe(this, Observer {
            hideLoading()
            groupId = it.groupId
            productId = it.productId
            findViewById<TezTextView>(R.id.productGroup).text = it.groupName
            findViewById<TezTextView>(R.id.productName).text = it.materialDescription
            viewModel.getProducts(it.groupId)
        })
        // A saved record's photos go up under its id; without photos the screen is done.
        val saved = Observer<com.lorriro.tez.model.isd.PostHygieneRecordResponse> {
            savedId = it.id
            if (photos.isEmpty()) done(it.statusMessage)
            else viewModel.postVGDisplayImage(this, it.id.toString(), photos)
        }
        // Create and update share one observer, so both lead to the same upload-or-finish step.
        viewModel.postHygieneRecordResponse.observe(this, saved)
        viewModel.updateHygieneRecordResponse.observe(this, saved)
        viewModel.postVGDisplayImageResponse.observe(this, Observer { done(it.message) })
        // On any failure the screen stays open with its selections and photos, so the user can
        // submit again.
        for (error in listOf(viewModel.productCategoryError, viewModel.productError, viewModel.productInfoError,
                viewModel.postHygieneRecordResponseError, viewModel.updateHygieneRecordResponseError,
                viewModel.postVGDisplayImageError)) {
            error.observe(this, Observer {
                hideLoading()
                showAlertMessage(it.message)
            })
        }
    }

    private fun done(message: String?) {
        hideLoading()
        message?.let { toast(it) }
        finish()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Picking a group clears the product and its list until the new group's products
            // arrive.
            R.id.productGroup -> AlertDialog.Builder(this)
                .setTitle(R.string.hint_product_group)
                .setItems(groups.map { it.groupName }.toTypedArray()) { _, which ->
                    groupId = groups[which].groupId
                    productId = null
                    products = listOf()
                    findViewById<TezTextView>(R.id.productGroup).text = groups[which].groupName
                    findViewById<TezTextView>(R.id.productName).text = null
                    viewModel.getProducts(groupId)
                }
                .show()
            // The dialog gets a copy of the current products, which is empty if they have not
            // loaded yet.
            R.id.productName -> ProductsDialogFragment.newInstance(ArrayList(products)).apply {
                setOnMenuItemSelectListener(object : ProductsDialogFragment.OnMenuItemSelectListener {
                    override fun onItemSelection(itemSelected: StoreDivisionListing) {
                        productId = itemSelected.productId
                        findViewById<TezTextView>(R.id.productName).text = itemSelected.materialDescription
                    }
                })
            }.show(supportFragmentManager, "products")
            R.id.actionScan -> startBarCodeScannerWithPermissionCheck()
            R.id.photo -> getCamPhotoWithPermissionCheck()
            R.id.actionSubmit -> save()
        }
    }

    /**
     * Checks only that a group, a product and some units are given. The ids then go to the view
     * model as strings, so groupId 4 and productId 17 become "4" and "17".
     */
    private fun save() {
        val units = findViewById<TezTextInputEditText>(R.id.units).text.toString()
        if (groupId == null || productId == null) {
            toast(getString(R.string.warning_select_product))
            return
        }
        if (units.isEmpty()) {
            findViewById<TezTextInputEditText>(R.id.units).error = getString(R.string.error_required)
            return
        }
        showLoading()
        // The edited record's id comes first, then the id from an earlier save on this screen;
        // with neither, a new record is posted.
        val editing = record?.id ?: savedId
        if (editing != null) {
            viewModel.updateHygieneRecord(editing, groupId.toString(), productId.toString(), units)
        } else {
            viewModel.postHygieneRecord(groupId.toString(), productId.toString(), units)
        }
    }

    @NeedsPermission(Manifest.permission.CAMERA)
    fun getCamPhoto() {
        // Without an output location, the camera returns only a small Bitmap in the "data" extra,
        // which onActivityResult reads.
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PHOTO)
    }

    @NeedsPermission(Manifest.permission.CAMERA)
    fun startBarCodeScanner() {
        startActivityForResult(Intent(this, BarCodeScanActivity::class.java), REQUEST_SCAN)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled captures and scans, and results without data, are ignored.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            // The camera hands back its picture as a Bitmap; it is kept as a JPEG for the upload.
            REQUEST_PHOTO -> (data.extras?.get("data") as? Bitmap)?.let { bitmap ->
                val file = File(cacheDir, "vg_display_${photos.size + 1}.jpg")
                // JPEG at quality 90; the stream is closed by use even if compress throws.
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                photos.add(file)
                findViewById<ImageView>(R.id.photo).setImageBitmap(bitmap)
                // The preview shows the latest photo, and the label shows how many will be
                // uploaded.
                findViewById<TezTextView>(R.id.photoCount).text = getString(R.string.label_photos, photos.size)
            }
            // The scanned code is looked up on the server; loading stays until productInfoResponse
            // or its error arrives.
            REQUEST_SCAN -> data.getStringExtra("intent_extra_data")?.let {
                showLoading()
                viewModel.getProductInfo(it)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy(this)
    }
}
