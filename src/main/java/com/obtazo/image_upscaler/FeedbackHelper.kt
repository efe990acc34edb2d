/*
 * Opens a feedback screen with a log file attached when the Dart side calls the "feedback"
 * channel. The one recognised method reads a log path from the argument map, turns it into a file
 * Uri, starts the feedback activity with fixed tags and replies true. Any other method name gets
 * notImplemented.
 */
package com.obtazo.image_upscaler

import android.app.Activity
import android.net.Uri

import com.obtazo.uicommon.feedback.FeedbackManager

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.ArrayList
import java.util.HashMap

object FeedbackHelper {
    private val TAG = this.javaClass.simpleName

    private var channel: MethodChannel? = null

    fun initialize(engine: FlutterEngine, activity: Activity) {
        channel = MethodChannel(engine.dartExecutor.binaryMessenger, "feedback").apply {
            setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
                handleMethodCall(call, result, activity)
            }
        }
    }

    private fun handleMethodCall(call: MethodCall, result:MethodChannel.Result, activity: Activity) {
        if (call.method == "freshdesk") {
            handleFeedbackMethodCall(call, result, activity)
        } else {
            result.notImplemented()
        }
    }

    private fun handleFeedbackMethodCall(call: MethodCall, result: MethodChannel.Result, activity: Activity) {
        if (call.arguments !is HashMap<*, *>) {
            result.error("1", "arguments is not a hash map", call.arguments)
            return
        }

        val arguments = call.arguments as HashMap<*, *>
        // A missing or non-string "log" entry throws here before any reply is sent, because this
        // method has no try block.
        val logPath = arguments["log"] as String

        // Uri.fromFile only builds a file Uri from the path. It does not check that the file
        // exists.
        var logZipUri = Uri.fromFile(File(logPath))
        val tags = ArrayList<String>()
        tags.add("ANDROID")
        tags.add("NAIU")
        if (logZipUri != null) {
            FeedbackManager.getInstance().showFeedbackActivity(
                activity, null,
                tags,
                logZipUri)
        } else {
            FeedbackManager.getInstance().showFeedbackActivity(
                activity, tags)
        }
        // The reply is sent once the activity is started, without waiting for the feedback to be
        // submitted.
        result.success(true)
    }
}
