package com.obtazo.uicommon.feedback

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.obtazo.commonandroid.Freshdesk.FreshdeskHelper
import com.obtazo.commonandroid.Freshdesk.TicketMethods
import com.obtazo.commonandroid.R
import com.obtazo.image_upscaler.MainActivity
import com.obtazo.image_upscaler.call
import com.obtazo.image_upscaler.idleUntil

import java.io.File
import java.net.ServerSocket

import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowToast

import standin.HelpdeskStandIn

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    companion object {
        private val port = ServerSocket(0).use { it.localPort }
        private const val EMAIL = "user@example.com"
    }

    private lateinit var standIn: HelpdeskStandIn
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Before
    fun start() {
        System.setProperty("freshdesk.url", "http://localhost:$port/")
        standIn = HelpdeskStandIn(port).apply { start() }
    }

    @After
    fun stop() = standIn.stop()

    private fun seed(subject: String, email: String = EMAIL) {
        TicketMethods.getInstance().createTicketObservable(main.contentResolver, email, subject, "about $subject", null, listOf()).blockingFirst()
    }

    private fun open(intent: Intent = Intent()): FeedbackActivity {
        val activity = Robolectric.buildActivity(FeedbackActivity::class.java, intent).setup().get()
        idleUntil { !activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresher)!!.isRefreshing }
        return activity
    }

    private fun rows(activity: Activity) = activity.findViewById<RecyclerView>(R.id.lstTicket)!!

    @Test
    fun theFeedbackChannelOpensTheListWithTheLogAndTags() {
        val log = File(main.cacheDir, "log.zip").apply { writeText("log") }
        assertEquals(true, main.call("feedback", "freshdesk", hashMapOf("log" to log.path)).value)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(FeedbackActivity::class.java.name, intent.component!!.className)
        assertEquals(Uri.fromFile(log), intent.getParcelableArrayExtra(FeedbackActivity.EXTRA_INITIAL_ATTACHMENTS)!![0])
        assertEquals(arrayListOf("ANDROID", "NAIU"), intent.getStringArrayListExtra(FeedbackActivity.EXTRA_INITIAL_TAGS))
    }

    @Test
    fun theListShowsTheGroupsTicketsPageByPage() {
        OkHttpClient().newCall(Request.Builder().url("http://localhost:$port/api/v2/tickets").post(MultipartBody.Builder()
            .setType(MultipartBody.FORM).addFormDataPart("email", EMAIL).addFormDataPart("subject", "other group")
            .addFormDataPart("description", "d").addFormDataPart("group_id", "1").build()).build()).execute().close()
        (1..31).forEach { seed("ticket $it") }
        seed("someone else's", "other@example.com")
        FreshdeskHelper.getInstance().cacheEmailAddress(main, EMAIL)

        val list = rows(open())
        assertEquals(29, list.adapter!!.itemCount)
        list.scrollToPosition(28)
        idleUntil { list.adapter!!.itemCount == 31 }
        assertEquals(31, list.adapter!!.itemCount)
    }

    @Test
    fun withoutACachedEmailTheEmptyRowShows() {
        seed("ticket")
        val activity = open()
        assertEquals(1, rows(activity).adapter!!.itemCount)
        assertEquals(101, rows(activity).adapter!!.getItemViewType(0))
    }

    @Test
    fun aFailedRequestShowsTheErrorToast() {
        FreshdeskHelper.getInstance().cacheEmailAddress(main, EMAIL)
        standIn.stop()
        open()
        assertEquals(main.getString(R.string.common_feedback_fetch_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aCreatedTicketIsSentAndTheListReloads() {
        val log = File(main.cacheDir, "log.zip").apply { writeText("log") }
        val list = open(Intent().putExtra(FeedbackActivity.EXTRA_INITIAL_ATTACHMENTS, arrayOf(Uri.fromFile(log)))
            .putStringArrayListExtra(FeedbackActivity.EXTRA_INITIAL_TAGS, arrayListOf("ANDROID")))
        val menu = RoboMenu(list)
        list.onCreateOptionsMenu(menu)
        list.onOptionsItemSelected(menu.findItem(R.id.action_create_feedback))
        val request = shadowOf(list).nextStartedActivityForResult
        assertEquals(100, request.requestCode)

        val creation = Robolectric.buildActivity(TicketCreationActivity::class.java, request.intent).setup().get()
        creation.findViewById<EditText>(R.id.edtEmail)!!.setText(EMAIL)
        creation.findViewById<EditText>(R.id.edtSubject)!!.setText("Blurry result")
        creation.findViewById<TextView>(R.id.btnSend)!!.performClick()
        assertEquals(main.getString(R.string.common_feedback_field_empty), ShadowToast.getTextOfLatestToast())
        creation.findViewById<EditText>(R.id.edtDescription)!!.setText("The faces are soft")
        creation.findViewById<TextView>(R.id.btnSend)!!.performClick()
        idleUntil { creation.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(creation).resultCode)

        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(creation).resultIntent)
        idleUntil { rows(list).adapter!!.getItemViewType(0) == 100 }
        assertEquals(1, rows(list).adapter!!.itemCount)
        val sent = OkHttpClient().newCall(Request.Builder().url("http://localhost:$port/api/v2/tickets?email=$EMAIL").build()).execute().body()!!.string()
        assertTrue(sent, sent.contains("\"tags\":[\"ANDROID\"]") && sent.contains("\"name\":\"log.zip\""))
    }

    @Test
    fun tappingARowOpensItsDetail() {
        seed("Crash on save")
        FreshdeskHelper.getInstance().cacheEmailAddress(main, EMAIL)
        val activity = open()
        rows(activity).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = Robolectric.buildActivity(TicketDetailActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("Crash on save", detail.findViewById<TextView>(R.id.txtSubject)!!.text.toString())
        assertEquals("Open", detail.findViewById<TextView>(R.id.txtStatus)!!.text.toString())
        assertEquals("about Crash on save", detail.findViewById<TextView>(R.id.txtDescription)!!.text.toString())
    }

    @Test
    fun theNextLinkGivesTheNextPagesQuery() {
        val helper = FreshdeskHelper.getInstance()
        val map = helper.getNextLinkQueryMap("<http://h/api/v2/tickets?page=1>; rel=\"prev\", <http://h/api/v2/tickets?email=a%40b.c&page=3>; rel=\"next\"")
        assertEquals(mapOf("email" to "a@b.c", "page" to "3"), map)
        assertTrue(helper.getNextLinkQueryMap("<http://h/api/v2/tickets?page=1>; rel=\"prev\"").isEmpty())
        assertTrue(helper.getNextLinkQueryMap(null).isEmpty())
    }
}
