/*
 * Lets the Dart side share an image to one specific app package and check whether that app is
 * installed. The share call wraps the file in a FileProvider content Uri, starts an ACTION_SEND
 * intent limited to that package and replies true. The check call replies whether the package has
 * a launch intent.
 */
package com.obtazo.image_upscaler

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.content.FileProvider

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.HashMap

object InstagramPublisher {
    private val TAG = this.javaClass.simpleName

    private var channel: MethodChannel? = null

    fun initialize(engine: FlutterEngine, activity: Activity) {
        channel = MethodChannel(engine.dartExecutor.binaryMessenger, "share_to_instagram").apply {
            setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
                handleMethodCall(call, result, activity)
            }
        }
    }

    fun handleMethodCall(call: MethodCall, result:MethodChannel.Result, activity: Activity) {
        when (call.method) {
            "share_to_instagram" -> handleShareMethodCall(call, result, activity)
            "can_open_instagram" -> handleCanOpenMethodCall(call, result, activity)
            else -> result.notImplemented()
        }
    }

    private fun handleShareMethodCall(call: MethodCall, result: MethodChannel.Result, activity: Activity) {
        if (call.arguments !is HashMap<*, *>) {
            result.error("1", "arguments is not a hash map", call.arguments)
            return
        }
        val arguments = call.arguments as HashMap<*, *>
        val imagePath = arguments["image_path"] as String

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/*"
        intent.setPackage("com.instagram.android")
        // FileProvider.getUriForFile needs a provider declared in the manifest under exactly this
        // authority. It throws IllegalArgumentException for a file outside the provider's
        // configured paths.
        val authority = activity.applicationContext.packageName + ".fileProvider"
        try {
            val imageUri = FileProvider.getUriForFile(
                activity,
                authority,
                File(imagePath)
            )
            intent.putExtra(Intent.EXTRA_STREAM, imageUri)
            // If the package is not installed, startActivity throws ActivityNotFoundException,
            // which is reported as error "1".
            activity.startActivity(intent)
        } catch (error: Exception) {
            result.error("1", error.toString(), call.arguments)
            return
        }
        result.success(true)
    }

    private fun handleCanOpenMethodCall(call: MethodCall, result: MethodChannel.Result, activity: Activity) {
        val packageManager: PackageManager = activity.packageManager
        // getLaunchIntentForPackage returns null when the package is absent or has no launcher
        // activity. Either case is reported as not installed.
        val isInstalled = packageManager.getLaunchIntentForPackage("com.instagram.android") != null
        result.success(isInstalled)
    }
}
