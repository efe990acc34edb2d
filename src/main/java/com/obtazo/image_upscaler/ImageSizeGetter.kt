/*
 * Reports an image file's width and height to the Dart "image_size_getter" channel, corrected for
 * EXIF rotation. A "get_size" call reads a path from the argument map, calls getImageSizeFromFile
 * and replies with a width and height map. If reading fails, it replies with error "2".
 */
package com.obtazo.image_upscaler

import android.app.Activity
import android.graphics.BitmapFactory
import android.media.ExifInterface

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.IOException
import java.util.HashMap

object ImageSizeGetter {
    private val TAG = this.javaClass.simpleName

    private var channel: MethodChannel? = null

    fun initialize(engine: FlutterEngine, activity: Activity) {
        channel = MethodChannel(engine.dartExecutor.binaryMessenger, "image_size_getter").apply {
            setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
                handleMethodCall(call, result, activity)
            }
        }
    }

    private fun handleMethodCall(call: MethodCall, result:MethodChannel.Result, activity: Activity) {
        if (call.method == "get_size") {
            handleGetSizeMethodCall(call, result, activity)
        } else {
            result.notImplemented()
        }
    }

    private fun handleGetSizeMethodCall(call: MethodCall, result: MethodChannel.Result, activity: Activity) {
        if (call.arguments !is HashMap<*, *>) {
            result.error("1", "arguments is not a hash map", call.arguments)
            return
        }

        val arguments = call.arguments as HashMap<*, *>
        val imagePath = arguments["path"] as String

        try {
            val size = getImageSizeFromFile(imagePath)
            val width = size.first
            val height = size.second

            result.success(mapOf<String, Int>("width" to width, "height" to height))
        } catch (error: Exception) {
            result.error("2", error.toString(), call.arguments)
        }
    }

    fun getImageSizeFromFile(filePath: String): Pair<Int, Int> {
        val options = BitmapFactory.Options()
        // Only the header is parsed, so no pixel memory is allocated. decodeFile returns null
        // here, and the size is read from options instead. For a file that cannot be decoded,
        // outWidth and outHeight are -1, and the caller turns the exception into error "2".
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(filePath, options)
        if (options.outWidth == -1) throw IOException("cannot decode $filePath")

        // ExifInterface throws IOException when the file cannot be opened, and the caller turns
        // that into error "2".
        val exif = ExifInterface(filePath)
        val orientation = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
        )
        // 90 and 270 degree rotations swap the axes, with or without a mirror (TRANSPOSE and
        // TRANSVERSE). For example, a 4000×3000 header with ROTATE_90 returns (3000, 4000).
        return if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270 ||
            orientation == ExifInterface.ORIENTATION_TRANSPOSE || orientation == ExifInterface.ORIENTATION_TRANSVERSE) {
            Pair(options.outHeight, options.outWidth)
        } else {
            Pair(options.outWidth, options.outHeight)
        }
    }
}
