/*
 * Turns a shared Uri into a file path: a file Uri gives its own path; a content Uri's data is
 * copied into the app's cache and that copy's path is returned.
 */
package com.obtazo.image_upscaler.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

import java.io.File

object FileDirectory {
    fun getAbsolutePath(context: Context, uri: Uri): String? {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        val input = context.contentResolver.openInputStream(uri) ?: return null
        val file = File(context.cacheDir, "shared_" + (uri.lastPathSegment ?: "image"))
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        return file.path
    }
}
