/*
 * Robolectric tests that call MainActivity's channels as the Dart side would, and check shared
 * images on create_event_channel, size under EXIF rotation, conversion, and the Instagram share
 * and its install check. Before each test, launch clears two pieces of process-wide state, starts
 * MainActivity with an intent that shares nothing and writes a 40 by 30 JPEG into its files
 * folder. Replies come through DartSide's call, which runs the main looper until the channel
 * answers; events of create_event_channel are collected by one sink.
 */
package com.obtazo.image_upscaler

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.ComponentName
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri

import androidx.core.content.FileProvider

import io.flutter.plugin.common.EventChannel

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ImageChannelsTest {
    /**
     * Kept so newIntent can hand later intents to the same running activity, as onNewIntent would
     * receive them.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var photo: File
    /**
     * Only successes are recorded, so events holds exactly what a listener got.
     */
    private val events = mutableListOf<Any?>()
    private val sink = object : EventChannel.EventSink {
        override fun success(event: Any?) { events.add(event) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun endOfStream() {}
    }

    @Before
    fun launch() {
        // CreateHelper is one object for the process: forget the listener of an earlier test.
        CreateHelper::class.java.getDeclaredField("eventSink").apply { isAccessible = true }.set(null, null)
        // FileProvider keeps each authority's roots for the process; each test has new folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The SEND intent's action is replaced by MAIN, so the launch shares nothing and a test
        // that listens sees only what it shares itself.
        controller = Robolectric.buildActivity(MainActivity::class.java, share(Uri.EMPTY).setAction(Intent.ACTION_MAIN))
        activity = controller.setup().get()
        photo = File(activity.filesDir, "photo.jpg")
        // The 40 by 30 size is what the size and conversion tests expect back.
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    private fun share(uri: Uri) = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri)

    private fun listen() = activity.flutterEngine.dartExecutor.binaryMessenger.listen("create_event_channel", null, sink)

    @Test
    fun aSharedContentImageReachesAListenerOnce() {
        listen()
        // This authority must match the app's FileProvider; the content Uri makes the sent path a
        // copy, so the test compares bytes rather than paths.
        val uri = FileProvider.getUriForFile(activity, "com.obtazo.image_upscaler.fileProvider", photo)
        controller.newIntent(share(uri))
        // A text share must send nothing, which the count of 1 checks.
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"))
        assertEquals(1, events.size)
        val path = (events[0] as Map<*, *>)["image_path"] as String
        assertTrue(photo.readBytes().contentEquals(File(path).readBytes()))
    }

    @Test
    fun anImageSharedBeforeListeningIsSentOnListen() {
        // A new activity built with the share as its launch intent; listen uses this activity
        // field, so it listens on the new engine.
        activity = Robolectric.buildActivity(MainActivity::class.java, share(Uri.fromFile(photo))).setup().get()
        assertTrue(events.isEmpty())
        listen()
        assertEquals(listOf(mapOf("image_path" to photo.path)), events)
    }

    @Test
    fun anImageSharedAfterTheListenerCancelsWaitsForTheNextListener() {
        listen()
        // After cancel there is no listener, so the share has to wait for the next listen.
        activity.flutterEngine.dartExecutor.binaryMessenger.cancel("create_event_channel", null)
        controller.newIntent(share(Uri.fromFile(photo)))
        assertTrue(events.isEmpty())
        listen()
        assertEquals(listOf(mapOf("image_path" to photo.path)), events)
    }

    @Test
    fun sizeFollowsExifRotation() {
        // ROTATE_90 and TRANSPOSE both turn the image a quarter, so 40 by 30 reads as 30 by 40;
        // NORMAL keeps it.
        for ((orientation, size) in listOf(ExifInterface.ORIENTATION_NORMAL to listOf(40, 30),
                ExifInterface.ORIENTATION_ROTATE_90 to listOf(30, 40), ExifInterface.ORIENTATION_TRANSPOSE to listOf(30, 40))) {
            // The tag is rewritten in the same file each round, so every round sets its own
            // orientation.
            ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
            val reply = activity.call("image_size_getter", "get_size", hashMapOf("path" to photo.path))
            assertEquals(mapOf("width" to size[0], "height" to size[1]), reply.value)
        }
    }

    @Test
    fun convertWritesDecodableImagesAndReportsAFailure() {
        // The first byte tells the formats apart: a PNG file starts with 0x89 and a JPEG file with
        // 0xFF.
        for ((format, magic) in listOf("png" to 0x89.toByte(), "jpeg" to 0xFF.toByte())) {
            val output = File(activity.cacheDir, "out.$format")
            val reply = activity.call("image_convert", "convert",
                hashMapOf("source_path" to photo.path, "destination_path" to output.path, "format" to format))
            assertEquals(true, reply.value)
            // inJustDecodeBounds reads only the size, and a width of 40 shows the output decodes
            // to the source's width.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(output.path, options)
            assertEquals(magic, output.readBytes()[0])
            assertEquals(40, options.outWidth)
        }
        // Robolectric's default (legacy) graphics decode any bytes, so the source that fails is a missing one.
        val reply = activity.call("image_convert", "convert",
            hashMapOf("source_path" to "${photo.path}.missing", "destination_path" to "${photo.path}.png", "format" to "png"))
        assertEquals("0", reply.errorCode)
    }

    @Test
    fun shareToInstagramSendsAContentUri() {
        val reply = activity.call("share_to_instagram", "share_to_instagram", hashMapOf("image_path" to photo.path))
        assertEquals(true, reply.value)
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals("com.instagram.android", sent.`package`)
        val uri = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // The bytes read back through the content Uri must equal the photo's.
        assertTrue(photo.readBytes().contentEquals(activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }))

        val outside = activity.call("share_to_instagram", "share_to_instagram", hashMapOf("image_path" to "/tmp/photo.jpg"))
        // A path outside the app's folders gives error code 1.
        assertEquals("1", outside.errorCode)
    }

    @Test
    fun canOpenInstagramOnceItIsInstalled() {
        assertEquals(false, activity.call("share_to_instagram", "can_open_instagram").value)
        val launcher = ComponentName("com.instagram.android", "com.instagram.android.Main")
        val packageManager = shadowOf(activity.packageManager)
        // Both the package and an activity with a MAIN and LAUNCHER filter are added before the
        // check is asked again.
        packageManager.installPackage(PackageInfo().apply { packageName = launcher.packageName })
        packageManager.addActivityIfNotPresent(launcher)
        packageManager.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        assertEquals(true, activity.call("share_to_instagram", "can_open_instagram").value)
    }
}
