// Stand-in for dhaval2404 ImagePicker: no registry here serves that library, and its camera and
// crop screens are not rebuilt. start() opens the system picker (ACTION_GET_CONTENT, image/*) for
// a result with the library's request code; getFile() copies the picked content into the app's
// cache dir. No FileProvider or manifest entry is needed.
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.fragment.app.Fragment
import java.io.File

class ImagePicker {

    class Builder internal constructor(private val launch: (Intent, Int) -> Unit) {
        fun start() {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
            launch(intent, REQUEST_CODE)
        }
    }

    companion object {
        const val REQUEST_CODE = 2404
        const val RESULT_ERROR = 64

        // Kept from with(...) so that getFile(intent) can read the picked content.
        private var appContext: Context? = null

        fun with(activity: Activity): Builder {
            appContext = activity.applicationContext
            return Builder { intent, code -> activity.startActivityForResult(intent, code) }
        }

        @Suppress("DEPRECATION")
        fun with(fragment: Fragment): Builder {
            appContext = fragment.requireContext().applicationContext
            return Builder { intent, code -> fragment.startActivityForResult(intent, code) }
        }

        // The picked image as a file in the cache dir, or null when there is none or it can't be read.
        fun getFile(data: Intent?): File? {
            val uri = data?.data ?: return null
            if (uri.scheme == "file") return uri.path?.let { File(it) }
            // For content URIs this gives null unless with(...) has run first, while the library's
            // getFile reads a file path from the result's extras and needs no context.
            val resolver = appContext?.contentResolver ?: return null
            return try {
                val ext = MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(resolver.getType(uri)) ?: "jpg"
                val name = "image_picker_" + Integer.toHexString(uri.toString().hashCode()) + "." + ext
                val file = File(appContext!!.cacheDir, name)
                resolver.openInputStream(uri)!!.use { input ->
                    file.outputStream().use { input.copyTo(it) }
                }
                file
            } catch (e: Exception) {
                null
            }
        }

        fun getError(data: Intent?): String = data?.getStringExtra("extra.error") ?: "Unknown Error"
    }
}
