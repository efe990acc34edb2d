package com.obtazo.image_upscaler

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeChannelsTest {
    private val model = "/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml"
    private val facePhoto = "/usr/share/doc/opencv-doc/examples/data/messi5.jpg"
    private val quad = listOf(Point(60.0, 40.0), Point(330.0, 60.0), Point(350.0, 260.0), Point(40.0, 240.0))
    private lateinit var activity: MainActivity
    private lateinit var document: String

    @Before
    fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val image = Mat(300, 400, CvType.CV_8UC3, Scalar(30.0, 30.0, 30.0))
        Imgproc.fillConvexPoly(image, MatOfPoint(*quad.toTypedArray()), Scalar(230.0, 230.0, 230.0))
        document = File(activity.cacheDir, "document.png").path
        Imgcodecs.imwrite(document, image)
    }

    @Test
    fun detectFindsTheDocumentCorners() {
        val corners = activity.call("scanner_channel", "detect", hashMapOf("image_path" to document)).value as Map<*, *>
        assertEquals("0", corners["result"])
        val found = listOf("top_left", "top_right", "bottom_right", "bottom_left").map {
            Point((corners[it + "_x"] as String).toDouble(), (corners[it + "_y"] as String).toDouble())
        }
        found.zip(quad).forEach { (got, want) ->
            assertTrue("$got near $want", Math.hypot(got.x - want.x, got.y - want.y) < 4)
        }
    }

    @Test
    fun cropWritesTheUprightDocument() {
        val corners = activity.call("scanner_channel", "detect", hashMapOf("image_path" to document)).value
        val output = File(activity.cacheDir, "crop.png").path
        val reply = activity.call("scanner_channel", "crop",
            hashMapOf("input_image_path" to document, "output_image_path" to output, "corners" to corners))
        assertEquals("0", (reply.value as Map<*, *>)["result"])
        val cropped = Imgcodecs.imread(output)
        assertEquals(310.0, cropped.cols().toDouble(), 5.0)
        assertEquals(201.0, cropped.rows().toDouble(), 5.0)
        assertTrue(Core.mean(cropped).`val`[0] > 200)

        val missing = HashMap(corners as Map<String, String>).apply { remove("bottom_left_y") }
        val refused = activity.call("scanner_channel", "crop",
            hashMapOf("input_image_path" to document, "output_image_path" to output, "corners" to missing))
        assertEquals("3", (refused.value as Map<*, *>)["result"])
    }

    @Test
    fun facesAreFoundInAFacePhotoOnly() {
        val reply = activity.call("face_detection_channel", "detect", hashMapOf("model_path" to model, "image_path" to facePhoto))
        val faces = (reply.value as Map<*, *>)["faces"] as List<*>
        assertTrue(faces.isNotEmpty())
        val face = faces[0] as Map<*, *>
        assertTrue((face["x2"] as Double) > (face["x1"] as Double))

        val plain = activity.call("face_detection_channel", "detect", hashMapOf("model_path" to model, "image_path" to document))
        assertEquals(0, (plain.value as Map<*, *>)["face_count"])
    }

    @Test
    fun aMissingModelIsAnError() {
        val reply = activity.call("face_detection_channel", "detect",
            hashMapOf("model_path" to "/nonexistent.xml", "image_path" to facePhoto))
        assertEquals("2", reply.errorCode)
    }

    @Test
    fun sharpenWritesANewFileEachTime() {
        val arguments = hashMapOf("path" to facePhoto, "count" to 1)
        val first = (activity.call("image_sharpening", "usm_sharpen", arguments).value as Map<*, *>)["path"] as String
        val second = (activity.call("image_sharpening", "usm_sharpen", arguments).value as Map<*, *>)["path"] as String
        assertNotEquals(first, second)
        val source = Imgcodecs.imread(facePhoto)
        for (path in listOf(first, second)) {
            val sharpened = Imgcodecs.imread(path)
            assertEquals(source.size(), sharpened.size())
            val difference = Mat()
            Core.absdiff(source, sharpened, difference)
            assertTrue(Core.sumElems(difference).`val`[0] > 0)
        }
    }
}
