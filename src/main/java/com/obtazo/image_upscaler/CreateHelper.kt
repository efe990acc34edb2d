/*
 * Delivers the file path of an image shared into the app to the Dart side over an event stream.
 * handleIntent accepts only image shares, resolves the shared Uri to a path and stores it in
 * imagePath. If a listener is attached, the path is sent at once; otherwise onListen sends it when
 * a listener arrives. The stored path is cleared after each send, so each share is delivered once.
 */
package com.obtazo.image_upscaler

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.util.Log

import com.obtazo.image_upscaler.utils.FileDirectory

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel

object CreateHelper {
    private val TAG = this.javaClass.simpleName

    private var channel: EventChannel? = null
    private var eventSink: EventChannel.EventSink? = null
    /**
     * The path waiting to be sent. Only one is kept, so a later share replaces an earlier one that
     * was never sent.
     */
    private var imagePath: String? = null

    fun initialize(flutterEngine: FlutterEngine) {
        channel = EventChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                "create_event_channel").apply {
            setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    Log.d(TAG, "Event channel on listen")
                    // The sink is kept so that handleIntent can push later shares to it directly.
                    eventSink = events
                    if (imagePath != null) {
                        eventSink!!.success(hashMapOf("image_path" to imagePath))
                        imagePath = null
                    }
                }

                override fun onCancel(arguments: Any?) {
                    Log.d(TAG, "Event channel on cancel")
                    // Later shares wait for the next listener.
                    eventSink = null
                }
            })
        }
    }

    fun handleIntent(intent: Intent, context: Context) {
        if (validateIntent(intent) == false) return
        // If the extra is missing or is not a Uri, handling stops without sending anything.
        val uri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri ?: return
        try {
            val path = FileDirectory.getAbsolutePath(context, uri) ?: return
            imagePath = path
        } catch (e: Exception) {
            Log.d(TAG, "Failed to get path: $e")
            return
        }

        if (eventSink == null) return
        eventSink!!.success(hashMapOf("image_path" to imagePath))
        imagePath = null
    }

    private fun validateIntent(intent: Intent): Boolean {
        return if (intent.action == Intent.ACTION_SEND && intent.type?.startsWith("image/") == true) true else false
    }
}
