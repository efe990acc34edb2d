/*
 * Robolectric tests of AppFirebaseMessagingService: the JSON in a data message's message entry
 * becomes a notification whose tap opens MessageActivity, a browser, the store page or
 * WebActivity, chosen by IntentType. deliver builds a new service for each message and returns the
 * notification that wasn't posted before, read from the shadow NotificationManager. Other tests
 * cover the language entry, a large icon fetched from a local HttpServer, messages that post
 * nothing, and what the two tap targets show.
 */
package com.obtazo.image_upscaler

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Icon
import android.webkit.WebView
import android.widget.TextView

import com.google.firebase.messaging.RemoteMessage
import com.obtazo.commonandroid.R
import com.obtazo.uicommon.activity.MessageActivity
import com.obtazo.uicommon.activity.WebActivity

import com.sun.net.httpserver.HttpServer

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val context = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)!!).allNotifications

    /**
     * Returns the newest notification that wasn't posted before the message, or null when the
     * message posted none.
     */
    private fun deliver(data: Map<String, String>): Notification? {
        val before = notifications
        val service = Robolectric.buildService(AppFirebaseMessagingService::class.java).create().get()
        // Only data is set; the service reads the JSON from its message entry.
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").setData(data).build())
        return notifications.lastOrNull { it !in before }
    }

    /**
     * The Intent held by the notification's PendingIntent; !! fails the test when nothing was
     * posted.
     */
    private fun tap(message: String) = shadowOf(deliver(mapOf("message" to message))!!.contentIntent).savedIntent

    @Test
    fun aMessageOpensMessageActivityWithItsText() {
        val notification = deliver(mapOf("message" to """{"Title":"Hello","Message":"New filters"}"""))!!
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("New filters", notification.extras.getString(Notification.EXTRA_TEXT))
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MessageActivity::class.java.name, intent.component!!.className)
        assertEquals("Hello", intent.getStringExtra("KEY_NOTIFICATION_TITLE"))
        assertEquals("New filters", intent.getStringExtra("KEY_NOTIFICATION_MESSAGE"))
    }

    @Test
    fun eachMessageKeepsItsOwnNotificationAndTap() {
        // A count of 2 and distinct extras show that the second message replaced neither the first
        // notification nor the first tap's extras.
        val first = tap("""{"Message":"first"}""")
        val second = tap("""{"Message":"second"}""")
        assertEquals(2, notifications.size)
        assertEquals("first", first.getStringExtra("KEY_NOTIFICATION_MESSAGE"))
        assertEquals("second", second.getStringExtra("KEY_NOTIFICATION_MESSAGE"))
    }

    @Test
    fun theDeviceLanguageWinsAndTheAppTitleFillsIn() {
        // The EN entry's Message replaces the top one under Robolectric's default English locale,
        // and its empty Title gives way to the app_name title that AppFirebaseMessagingService
        // supplies.
        val notification = deliver(mapOf("message" to
            """{"Message":"top","Languages":{"EN":{"Message":"english","Title":"","Url":""}}}"""))!!
        assertEquals("english", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(context.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun theIntentTypeChoosesWhatATapOpens() {
        val browser = tap("""{"Message":"m","IntentType":"1","IntentData":"example.com/news"}""")
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("http://example.com/news", browser.dataString)
        val store = tap("""{"Message":"m","IntentType":"3","IntentData":"com.unknown.app"}""")
        assertEquals("market://details?id=com.unknown.app", store.dataString)
        val web = tap("""{"Message":"m","IntentType":"4","IntentData":"https://example.com"}""")
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals("https://example.com", web.getStringExtra("KEY_NOTIFICATION_URL"))
    }

    @Test
    fun aLargeIconUrlBecomesTheLargeIcon() {
        // A 7 by 5 PNG, so the width checked below can only come from this image.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Port 0 lets the system choose a free port on the loopback address; the message then uses
        // server.address.port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/icon.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }
        server.start()
        try {
            val notification = deliver(mapOf("message" to
                """{"Message":"m","LargeIcon":"http://localhost:${server.address.port}/icon.png"}"""))!!
            val icon = notification.extras.getParcelable<Icon>(Notification.EXTRA_LARGE_ICON)!!
            // A width of 7 shows that the notification's large icon is the downloaded image.
            assertEquals(7, (icon.loadDrawable(context) as BitmapDrawable).bitmap.width)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aMessageWithoutValidJsonPostsNothing() {
        // A message with no message entry and one whose JSON is broken must both post nothing.
        deliver(mapOf("other" to "x"))
        deliver(mapOf("message" to "{not json"))
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun theTapTargetsShowWhatTheyWereGiven() {
        val message = Robolectric.buildActivity(MessageActivity::class.java, Intent()
            .putExtra("KEY_NOTIFICATION_TITLE", "Hello").putExtra("KEY_NOTIFICATION_MESSAGE", "New filters")).setup().get()
        assertEquals("Hello", message.findViewById<TextView>(R.id.txtTitle)!!.text.toString())
        assertEquals("New filters", message.findViewById<TextView>(R.id.txtMessage)!!.text.toString())
        val web = Robolectric.buildActivity(WebActivity::class.java, Intent()
            .putExtra("KEY_NOTIFICATION_URL", "https://example.com")).setup().get()
        // WebActivity's content view is the WebView itself, and lastLoadedUrl is the URL it was
        // asked to load.
        val webView = shadowOf(web).contentView as WebView
        assertEquals("https://example.com", shadowOf(webView).lastLoadedUrl)
    }
}
