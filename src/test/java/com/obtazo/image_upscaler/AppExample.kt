/*
 * The example: plays the Dart side. It launches MainActivity under Robolectric sharing the image
 * given as -Dimage, then calls each channel once on it and prints every reply.
 *   mvn test -Dtest=AppExample -Dimage=/path/photo.jpg [-Dout=folder] [-Dmodel=cascade.xml]
 */
package com.obtazo.image_upscaler

import android.content.Intent
import android.net.Uri

import io.flutter.plugin.common.EventChannel

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppExample {
    @Test
    fun run() {
        // error throws an IllegalStateException, so without -Dimage the run fails with this
        // message.
        val image = File(System.getProperty("image") ?: error("give the photo as -Dimage=/path/photo.jpg"))
        // Outputs go under target/example unless -Dout is given; the folder is made if missing.
        val out = File(System.getProperty("out", "target/example")).apply { mkdirs() }
        // The cascade file handed to face_detection_channel; give -Dmodel when it isn't at this
        // default path.
        val model = System.getProperty("model", "/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml")
        // A file Uri in a SEND intent: MainActivity passes the launch intent to CreateHelper,
        // which puts the image on create_event_channel.
        val share = Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))
        // setup runs create, start and resume, so configureFlutterEngine has set up every channel
        // before the first call.
        val app = Robolectric.buildActivity(MainActivity::class.java, share).setup().get()

        // Listening after launch still prints the shared image: ImageChannelsTest checks that an
        // image shared before anyone listens is sent on listen.
        app.flutterEngine.dartExecutor.binaryMessenger.listen("create_event_channel", null, object : EventChannel.EventSink {
            override fun success(event: Any?) = println("create_event_channel: $event")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun endOfStream() {}
        })
        // The corners that detect returns are passed unchanged to crop.
        val corners = app.call("scanner_channel", "detect", hashMapOf("image_path" to image.path))
        println("scanner_channel detect: $corners")
        println("scanner_channel crop: " + app.call("scanner_channel", "crop", hashMapOf("input_image_path" to image.path,
            "output_image_path" to File(out, "crop.png").path, "corners" to corners.value)))
        println("face_detection_channel detect: " + app.call("face_detection_channel", "detect",
            hashMapOf("model_path" to model, "image_path" to image.path)))
        println("image_convert convert: " + app.call("image_convert", "convert", hashMapOf("source_path" to image.path,
            "destination_path" to File(out, "converted.png").path, "format" to "png")))
        println("image_size_getter get_size: " + app.call("image_size_getter", "get_size", hashMapOf("path" to image.path)))
        println("image_sharpening usm_sharpen: " + app.call("image_sharpening", "usm_sharpen", hashMapOf("path" to image.path, "count" to 1)))
        // share_to_instagram answers error 1 for a path outside the app's folders, as
        // ImageChannelsTest shows, so the image is first copied into the cache.
        val cached = File(app.cacheDir, image.name).apply { writeBytes(image.readBytes()) }
        println("share_to_instagram can_open_instagram: " + app.call("share_to_instagram", "can_open_instagram"))
        println("share_to_instagram share_to_instagram: " + app.call("share_to_instagram", "share_to_instagram", hashMapOf("image_path" to cached.path)))
        // nextStartedActivity takes the next started intent off Robolectric's queue, so each print
        // shows only the activity its own call started.
        println("  started: " + shadowOf(app).nextStartedActivity)
        val log = File(out, "log.zip").apply { writeText("example log") }
        println("feedback freshdesk: " + app.call("feedback", "freshdesk", hashMapOf("log" to log.absolutePath)))
        println("  started: " + shadowOf(app).nextStartedActivity)
    }
}
