/*
 * Turns a Uri returned by a picker into a name and a local copy. getFile takes its file name from
 * getPath and streams the Uri's content into cache/uploads. deleteTempFiles clears that whole
 * folder once the copies are no longer needed.
 */
package com.lorriro.tez.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

/**
 * Resolves picked content Uris to names and to files the upload can read.
 */
class URIPathHelper {

    /**
     * The file's path for a file Uri, else its display name from the content provider.
     */
    fun getPath(context: Context, uri: Uri): String? {
        if (uri.scheme == "file") return uri.path
        // A content Uri asks its provider for the display name. use closes the cursor, even on the
        // early return.
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) return it.getString(0)
        }
        // Used when the provider gives no cursor or no row.
        return uri.lastPathSegment
    }

    /**
     * Copies the Uri's content into a temporary file in the cache folder.
     */
    fun getFile(context: Context?, uri: Uri?): File {
        // Keeps only the part after the last slash, so a file path becomes a bare name. Copies
        // with the same name overwrite each other.
        val name = getPath(context!!, uri!!)?.substringAfterLast('/') ?: "file"
        val file = File(tempDir(context).apply { mkdirs() }, name)
        // The content is streamed, so a large file is never held in memory whole.
        context.contentResolver.openInputStream(uri)!!.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        return file
    }

    fun deleteTempFiles(context: Context) {
        tempDir(context).deleteRecursively()
    }

    private fun tempDir(context: Context) = File(context.cacheDir, "uploads")
}
