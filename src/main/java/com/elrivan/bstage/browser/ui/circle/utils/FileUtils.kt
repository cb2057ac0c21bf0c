/*
 * Files the circle chat sends: picking an image or video, and copying what was picked into the app's cache, where the
 * upload reads it by path.
 */
package com.elrivan.bstage.browser.ui.circle.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import java.io.File

object FileUtils {

    /** Opens the system's picker for [type] (MIME types separated by spaces, such as images and videos); the pick goes to [resultLauncher]. */
    fun openFilePicker(type: String, resultLauncher: ActivityResultLauncher<Intent>, context: Context) {
        val types = type.split(" ").filter { it.isNotBlank() }
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            this.type = types.singleOrNull() ?: "*/*"
            if (types.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, types.toTypedArray())
        }
        try {
            resultLauncher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "No app can pick a file", Toast.LENGTH_SHORT).show()
        }
    }

    /** The picked [uri] copied into the cache directory; null when it cannot be read. */
    fun copyToCache(context: Context, uri: Uri): File? = try {
        val name = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "picked"
        val file = File(context.cacheDir, "${System.currentTimeMillis()}-$name")
        context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
        file.takeIf { it.exists() }
    } catch (e: Exception) {
        null
    }

    /** The chat message kind of the picked [uri]: VIDEO for a video, IMAGE otherwise. */
    fun messageType(context: Context, uri: Uri): String =
        if (context.contentResolver.getType(uri)?.startsWith("video/") == true) "VIDEO" else "IMAGE"
}
