/* Starts the feedback screens: the ticket list, the new-ticket screen and a ticket's detail. */
package com.obtazo.uicommon.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obtazo.commonandroid.Freshdesk.FreshdeskHelper;
import com.obtazo.commonandroid.Freshdesk.TicketEntity;

import java.util.ArrayList;

/**
 * One shared instance; the two extra keys are package-private and read by the screens in this
 * package.
 */
public class FeedbackManager {
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_TICKET = "ticket";

    private static final FeedbackManager instance = new FeedbackManager();

    public static FeedbackManager getInstance() {
        return instance;
    }

    /**
     * With no e-mail, the cached address stays as it was.
     */
    public void showFeedbackActivity(Activity activity, ArrayList<String> tags) {
        showFeedbackActivity(activity, null, tags);
    }

    /** An e-mail given here is cached as the user's, so that the list loads their tickets. */
    public void showFeedbackActivity(Activity activity, String email, ArrayList<String> tags, Uri... attachments) {
        // The address is written with apply, so the write is queued but the preferences in memory
        // already hold it when the next screen reads them.
        if (null != email) {
            FreshdeskHelper.getInstance().cacheEmailAddress(activity, email);
        }
        Intent intent = new Intent(activity, FeedbackActivity.class);
        // The varargs arrive as a Uri array, stored as a Parcelable array that
        // TicketCreationActivity reads back with getParcelableArrayExtra.
        intent.putExtra(FeedbackActivity.EXTRA_INITIAL_ATTACHMENTS, attachments);
        intent.putStringArrayListExtra(FeedbackActivity.EXTRA_INITIAL_TAGS, tags);
        activity.startActivity(intent);
    }

    /** An e-mail given here fills the screen's e-mail field. */
    public void showTicketCreationActivity(Activity activity, String email, ArrayList<String> tags, Uri[] attachments) {
        // Nothing is cached here: TicketCreationActivity falls back to the cached address when
        // this e-mail is null, and caches whatever is sent.
        Intent intent = new Intent(activity, TicketCreationActivity.class);
        intent.putExtra(EXTRA_EMAIL, email);
        intent.putExtra(FeedbackActivity.EXTRA_INITIAL_ATTACHMENTS, attachments);
        intent.putStringArrayListExtra(FeedbackActivity.EXTRA_INITIAL_TAGS, tags);
        // Started for a result, so the caller's onActivityResult, with request code 100, gets the
        // result_key_ticket_created extra.
        activity.startActivityForResult(intent, 100);
    }

    public void showFeedbackDetailActivity(Context context, TicketEntity ticket) {
        Intent intent = new Intent(context, TicketDetailActivity.class);
        intent.putExtra(EXTRA_TICKET, ticket);
        context.startActivity(intent);
    }
}
