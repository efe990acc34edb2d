/*
 * Exposes native face detection to Flutter over the "face_detection_channel" method channel.
 * initialize, called on the shared instance from getInstance, registers a handler that runs each
 * call on a new thread and replies on the main thread, as the engine requires. "detect" goes to
 * NativeLib.detectFaces with the model and image paths, and the string map it returns is converted
 * into typed values for Dart. A native result other than "0" becomes a channel error carrying that
 * code.
 */
package com.obtazo.image_upscaler;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaceDetectionWrapper {
    private static final String TAG = "FaceDetectionWrapper";
    private static final String CHANNEL = "face_detection_channel";
    private static FaceDetectionWrapper instance = new FaceDetectionWrapper();
    private FaceDetectionWrapper() {}

    public void initialize(final FlutterEngine flutterEngine) {
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(
                (call, result) -> {
                    // A thread per call keeps the blocking native work off the thread that
                    // delivered the call; the Result is answered on the main thread.
                    new Thread() {
                        public void run() {
                            if (call.method.equals("detect")) {
                                handleDetectMethodCall(call, result);
                            } else {
                                new Handler(Looper.getMainLooper()).post(() -> result.notImplemented());
                            }
                        }
                    }.start();
                });
    }

    private void handleDetectMethodCall(MethodCall call, MethodChannel.Result result) {
        final String modelPath = call.argument("model_path");
        final String imagePath = call.argument("image_path");
        HashMap<String, String> result_str_sets = NativeLib.detectFaces(modelPath, imagePath);
        String result_str = result_str_sets.get("result");
        // The native map's "result" entry is a status code string, "0" on success; any other value
        // is passed through unchanged as the error code.
        if(!result_str.equals("0")) {
            // error occurs
            new Handler(Looper.getMainLooper()).post(() -> result.error(result_str, "failure", null));
            return;
        }

        HashMap<String, Object> value = convertDetectResult(result_str_sets);
        new Handler(Looper.getMainLooper()).post(() -> result.success(value));
    }

    /**
     * Builds a map of result, face_count and faces, where each face is a map of x1, x2, y1 and y2
     * as doubles read from keys such as face_0_x1.
     */
    private HashMap<String, Object> convertDetectResult(HashMap<String, String> detectRet) {
        String val_result = detectRet.get("result");
        HashMap<String, Object> _result = new HashMap<String, Object>();
        _result.put("result", val_result);
        if(!val_result.equals("0")) return _result; // detection failed

        Integer face_count = Integer.parseInt(detectRet.get("face_count"));
        if (face_count != null) {
            List<Object> _faceList = new ArrayList<>();
            // A face whose coordinates are missing or not numeric is logged and skipped, so
            // face_count reports only parsed faces. For example, a native count of 3 with
            // face_1_y2 missing gives 2 faces, taken from indices 0 and 2.
            for (int i = 0; i < face_count; i++) {
                try {
                    Map<String, Object> _faceRet = new HashMap<String, Object>();
                    _faceRet.put("x1", Double.parseDouble(detectRet.get(String.format("face_%d_x1", i))));
                    _faceRet.put("x2", Double.parseDouble(detectRet.get(String.format("face_%d_x2", i))));
                    _faceRet.put("y1", Double.parseDouble(detectRet.get(String.format("face_%d_y1", i))));
                    _faceRet.put("y2", Double.parseDouble(detectRet.get(String.format("face_%d_y2", i))));

                    _faceList.add(_faceRet);
                } catch (Exception ex) {
                    Log.e(TAG, "failed to parse face info. " + ex.getClass().getSimpleName() + " - " + ex.getMessage(), ex);
                }
            }

            _result.put("face_count", _faceList.size());
            _result.put("faces", _faceList);
        }
        return _result;
    }

    public static FaceDetectionWrapper getInstance() {
        return instance;
    }
}
