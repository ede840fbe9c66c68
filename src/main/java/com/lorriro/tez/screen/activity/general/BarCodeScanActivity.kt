/*
 * Runs as a short-lived step. onCreate launches the camera, and onActivityResult turns the
 * returned picture into text with decode and then finishes.
 */
package com.lorriro.tez.screen.activity.general

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import androidx.fragment.app.Fragment
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.lorriro.tez.R
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.util.toast

/**
 * Scans a barcode or QR code: the system camera takes a picture, ZXing reads the code in it and
 * the text goes back in "intent_extra_data". A picture without a readable code ends the scan
 * with a message and no result.
 */
class BarCodeScanActivity : TezActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on a fresh start, because after a recreation the camera request is already
        // pending.
        if (savedInstanceState == null) {
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PICTURE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled capture or another request code falls through to finish with no result.
        if (requestCode == REQUEST_PICTURE && resultCode == Activity.RESULT_OK) {
            // Without an output uri the camera returns its picture as the "data" bitmap; some
            // cameras hand back a content uri instead.
            val picture = data?.extras?.get("data") as? Bitmap
                ?: data?.data?.let { uri -> contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }
            // A missing or undecodable picture leaves code null, which takes the message branch.
            val code = picture?.let { decode(it) }
            if (code != null) {
                setResult(Activity.RESULT_OK, Intent().putExtra("intent_extra_data", code))
            } else {
                toast(getString(R.string.error_no_code_found))
            }
        }
        // Reached for every result, so the caller gets control back after one attempt.
        finish()
    }

    private fun decode(picture: Bitmap): String? {
        // One ARGB int per pixel: a 640 by 480 picture needs 307,200 entries.
        val pixels = IntArray(picture.width * picture.height)
        // The stride equals the width because the rows are packed with no padding.
        picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
        // HybridBinarizer turns luminance into black and white for the readers.
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(picture.width, picture.height, pixels)))
        return try {
            // TRY_HARDER makes the reader search more thoroughly at some cost in speed. Any
            // ReaderException, such as finding no code, becomes null.
            MultiFormatReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text
        } catch (e: ReaderException) {
            null
        }
    }

    companion object {
        private const val REQUEST_PICTURE = 1

        /**
         * Request code 100 carries the scanned text back to the fragment.
         */
        fun startActivityForResult(fragment: Fragment, activity: Activity) {
            fragment.startActivityForResult(Intent(activity, BarCodeScanActivity::class.java), 100)
        }
    }
}
