/*
 * Exposes native corner detection and perspective crop to Flutter over "scanner_channel".
 * initialize registers a handler on the engine's messenger that runs "detect" and "crop" on a new
 * thread each, replying on the main thread as the engine requires. Their arguments go to NativeLib
 * and its map comes back unchanged; any other method name gets notImplemented.
 */
package com.obtazo.image_upscaler;

import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class PhotoScanWrapper {
    private static final String TAG = "PhotoScanWrapper";
    private static final String CHANNEL = "scanner_channel";
    private static PhotoScanWrapper instance = new PhotoScanWrapper();
    private PhotoScanWrapper() {}

    public void initialize(final FlutterEngine flutterEngine) {
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(
                (call, result) -> {
                    // Each call gets its own thread, so the native image work does not block the
                    // thread that delivered it.
                    new Thread() {
                        public void run() {
                            if (call.method.equals("detect")) {
                                handleDetectCornersMethodCall(call, result);
                            } else if (call.method.equals("crop")) {
                                handleCropCornersMethodCall(call, result);
                            } else {
                                new Handler(Looper.getMainLooper()).post(() -> result.notImplemented());
                            }
                        }
                    }.start();
                });
    }

    private void handleDetectCornersMethodCall(MethodCall call, MethodChannel.Result result) {
        final String imagePath = call.argument("image_path");
        HashMap<String, String> value = NativeLib.detectCorners(imagePath);
        // Unlike the face detector, the native status is not checked here: the map always goes
        // back through success, whatever its result entry says.
        new Handler(Looper.getMainLooper()).post(() -> result.success(value));
    }

    private void handleCropCornersMethodCall(MethodCall call, MethodChannel.Result result) {
        // The corners map from Dart is passed to native code without conversion or validation.
        HashMap<String, String> cropInfo = call.argument("corners");
        final String inputImagePath = call.argument("input_image_path");
        final String outputImagePath = call.argument("output_image_path");
        HashMap<String, String> value = NativeLib.cropCorners(inputImagePath, outputImagePath, cropInfo);
        new Handler(Looper.getMainLooper()).post(() -> result.success(value));
    }

    public static PhotoScanWrapper getInstance() {
        return instance;
    }
}
