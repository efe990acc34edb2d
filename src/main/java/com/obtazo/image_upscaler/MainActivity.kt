/*
 * The app's start: sets up every channel on the Flutter engine and hands the launch intent and
 * each new intent to CreateHelper, so an image shared into the app reaches the Dart side.
 */
package com.obtazo.image_upscaler

import android.content.Intent

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        CreateHelper.initialize(flutterEngine)
        PhotoScanWrapper.getInstance().initialize(flutterEngine)
        FaceDetectionWrapper.getInstance().initialize(flutterEngine)
        ImageConvertChannel.initialize(flutterEngine, this)
        InstagramPublisher.initialize(flutterEngine, this)
        ImageSizeGetter.initialize(flutterEngine, this)
        ImageSharpening.initialize(flutterEngine, this)
        FeedbackHelper.initialize(flutterEngine, this)
        CreateHelper.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        CreateHelper.handleIntent(intent, this)
    }
}
