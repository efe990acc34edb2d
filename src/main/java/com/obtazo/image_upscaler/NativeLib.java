/*
 * Declares the JNI entry points of the native-lib library, which is loaded once when this class
 * initializes; each method returns a string-to-string map built in native code.
 */
package com.obtazo.image_upscaler;

import java.util.HashMap;

public class NativeLib {

    // Loads the 'native-lib' library when this class is first used.
    static {
        System.loadLibrary("native-lib");
    }

    public static native HashMap<String, String> detectCorners(String imagePath);

    public static native HashMap<String, String> cropCorners(String inputImagePath, String outputImagePath, HashMap<String, String> corners);

    public static native HashMap<String, String> detectFaces(String modelPath, String imagePath);
}
