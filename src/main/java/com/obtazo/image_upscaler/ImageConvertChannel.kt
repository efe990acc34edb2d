/*
 * Re-encodes an image file as PNG or JPEG for the Dart "image_convert" channel. The "convert" call
 * reads the source path, destination path and format from its argument map. It decodes the whole
 * source into a Bitmap, compresses it at quality 100 into the destination and replies true. Any
 * exception is returned as error code "0".
 */
package com.obtazo.image_upscaler

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.HashMap

object ImageConvertChannel {
    private val TAG = this.javaClass.simpleName

    private var channel: MethodChannel? = null

    fun initialize(engine: FlutterEngine, activity: Activity) {
        channel = MethodChannel(engine.dartExecutor.binaryMessenger, "image_convert").apply {
            setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
                handleMethodCall(call, result, activity)
            }
        }
    }

    private fun handleMethodCall(call: MethodCall, result:MethodChannel.Result, activity: Activity) {
        if (call.method == "convert") {
            handleConvertImageMethodCall(call, result)
        } else {
            result.notImplemented()
        }
    }

    private fun handleConvertImageMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.arguments !is HashMap<*, *>) {
            result.error("1", "arguments is not a hash map", call.arguments)
            return
        }

        val arguments = call.arguments as HashMap<*, *>
        val sourcePath = arguments["source_path"] as String
        val destinationPath = arguments["destination_path"] as String
        val format = arguments["format"] as String

        // Any format other than "png" falls back to JPEG, including "jpg" or a misspelling.
        val compressFormat = when(format) {
            "png" -> Bitmap.CompressFormat.PNG
            "jpeg" -> Bitmap.CompressFormat.JPEG
            else -> Bitmap.CompressFormat.JPEG
        }

        try {
            // Both streams are closed when the conversion ends, whether or not it succeeds.
            FileInputStream(File(sourcePath)).use { inputStream ->
                // Opening the output stream creates or truncates the destination before decoding
                // starts. A failed decode can therefore leave an empty file behind.
                FileOutputStream(File(destinationPath)).use { outputStream ->
                    // decodeStream returns null for data it cannot decode. The compress call then
                    // throws, and the catch reports the error.
                    val bitmap = BitmapFactory.decodeStream(inputStream)
                    // PNG is lossless, so the quality value of 100 has no effect for it.
                    bitmap.compress(compressFormat, 100, outputStream)
                    outputStream.flush()
                }
            }

            result.success(true)

        } catch (error: Exception) {
            result.error("0", error.toString(), call.arguments)
        }
    }
}
