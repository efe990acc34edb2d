/*
 * Sharpens an image with an unsharp mask for the Dart "image_sharpening" channel and writes the
 * result as a PNG in the app cache. Each call runs inside a GlobalScope coroutine, so the OpenCV
 * work is done off the calling thread, and replies on the main thread, as the engine requires. A
 * "usm_sharpen" call reads an image path and a repeat count, gets a cache path from
 * generateNewPath, passes both to sharpenImageWithPath and replies with the saved path. initialize
 * must run first, because it also loads OpenCV.
 */
package com.obtazo.image_upscaler

import android.app.Activity

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.opencv.android.OpenCVLoader
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

object ImageSharpening {
    private val TAG = this.javaClass.simpleName

    private var channel: MethodChannel? = null

    fun initialize(engine: FlutterEngine, activity: Activity) {
        channel = MethodChannel(engine.dartExecutor.binaryMessenger, "image_sharpening").apply {
            setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
                handleMethodCall(call, result, activity)
            }
        }

        val opencvLoaded = OpenCVLoader.initDebug()
        if (!opencvLoaded) {
            System.out.println("Error on load OpenCV")
        }
    }

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result, activity: Activity) {
        GlobalScope.launch {
            when (call.method) {
                "usm_sharpen" -> {
                    handleUSMSharpMethodCall(call, result, activity)
                }
                else -> {
                    activity.runOnUiThread { result.notImplemented() }
                }
            }
        }
    }

    internal fun handleUSMSharpMethodCall(call: MethodCall, result: MethodChannel.Result, activity: Activity) {
        if (call.arguments !is HashMap<*, *>) {
            activity.runOnUiThread { result.error("1", "arguments is not a hash map", call.arguments) }
            return
        }
        val arguments = call.arguments as HashMap<*, *>
        val imagePath = arguments["path"] as String
        val count = arguments["count"] as Int

        try {
            val newPath = generateNewPath(activity)
            val filePath = sharpenImageWithPath(imagePath, count, newPath)
            activity.runOnUiThread { result.success(mapOf<String, String>(
                "path" to filePath)) }
        } catch (error: Exception) {
            activity.runOnUiThread { result.error("1", error.toString(), call.arguments) }
        }
    }

    private fun sharpenImageWithPath(path: String, count : Int = 1, savePath: String): String{
        val src: Mat = Imgcodecs.imread(path)
        var dst = sharpenMat(src)
        src.release()
        if (count > 1) {
            // Each pass sharpens the result of the previous one, whose native buffer is then
            // released. A count of 3 gives the first pass plus two passes here, three in total. A
            // count of 0 or less still gives one pass.
            for (i in 1..count-1) {
                val previous = dst
                dst = sharpenMat(dst)
                previous.release()
            }
        }
        val buf = MatOfByte()
        Imgcodecs.imencode(".png", dst, buf)
        dst.release()
        val byteArray = buf.toArray()
        buf.release()
        File(savePath).writeBytes(byteArray)
        return savePath
    }

    // Unsharp mask: 1.5 * src - 0.5 * gaussianBlur(src)
    private fun sharpenMat(src: Mat): Mat {
        val dst0 = Mat()
        val dst = Mat()
        Imgproc.GaussianBlur(src, dst0, Size(), 5.0)
        // For a source pixel of 100 and a blurred value of 80, the result is 1.5 × 100 − 0.5 × 80
        // = 110, so edges gain contrast. 8-bit results are clipped to the range 0 to 255.
        Core.addWeighted(src, 1.5, dst0, -0.5, 0.0, dst)
        dst0.release()
        return dst
    }

    private fun generateNewPath(activity: Activity): String {
        // The name starts with the date and time on a 24-hour clock; createTempFile adds a part
        // that no other file in the cache has, so each call gets its own file.
        val sdf = SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.getDefault())
        val currentDate = sdf.format(Date())
        return File.createTempFile("$currentDate-", ".png", activity.cacheDir).path
    }
}
