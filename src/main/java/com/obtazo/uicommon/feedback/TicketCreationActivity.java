/*
 * The new-ticket screen: sends the e-mail, subject and description with the attachments and tags
 * it was started with, caches the e-mail for the ticket list and returns result_key_ticket_created.
 * An empty field is refused with a message and nothing is sent.
 */
package com.obtazo.uicommon.feedback;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.obtazo.commonandroid.Freshdesk.CachedData;
import com.obtazo.commonandroid.Freshdesk.FreshdeskHelper;
import com.obtazo.commonandroid.Freshdesk.TicketMethods;
import com.obtazo.commonandroid.R;
import com.obtazo.uicommon.activity.BaseActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class TicketCreationActivity extends BaseActivity {
    private EditText mUIEmail;
    private EditText mUISubject;
    private EditText mUIDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, because BaseActivity.onCreate runs setupLayout and setupView
        // straight away.
        setupTitle(getString(R.string.common_feedback_create));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_ticket_creation);
    }

    @Override
    protected void setupView() {
        super.setupView();
        mUIEmail = findViewById(R.id.edtEmail);
        mUISubject = findViewById(R.id.edtSubject);
        mUIDescription = findViewById(R.id.edtDescription);
        // The extra wins over the cache; with neither, the field starts empty.
        String email = getIntent().getStringExtra(FeedbackManager.EXTRA_EMAIL);
        if (null == email) {
            CachedData cachedData = FreshdeskHelper.getInstance().getCachedData(this);
            email = cachedData.getEmailAddress();
        }
        mUIEmail.setText(email);
        findViewById(R.id.btnSend).setOnClickListener(v -> send());
    }

    private void send() {
        // Trimmed, so a field of only spaces counts as empty; the trimmed text is what is sent and
        // cached.
        String email = mUIEmail.getText().toString().trim();
        String subject = mUISubject.getText().toString().trim();
        String description = mUIDescription.getText().toString().trim();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(subject) || TextUtils.isEmpty(description)) {
            Toast.makeText(this, R.string.common_feedback_field_empty, Toast.LENGTH_LONG).show();
            return;
        }
        // Cached before sending, so the address is kept even when the send fails.
        FreshdeskHelper.getInstance().cacheEmailAddress(this, email);

        List<Uri> attachments = new ArrayList<>();
        // Each Parcelable is one of the Uris FeedbackManager put in; with no extra the list stays
        // empty, and createTicketObservable loops over it.
        Parcelable[] parcelables = getIntent().getParcelableArrayExtra(FeedbackActivity.EXTRA_INITIAL_ATTACHMENTS);
        if (null != parcelables) {
            for (Parcelable p : parcelables) {
                attachments.add((Uri) p);
            }
        }
        // May be null; createTicketObservable then adds no tags.
        List<String> tags = getIntent().getStringArrayListExtra(FeedbackActivity.EXTRA_INITIAL_TAGS);
        // The deferred work, file reads and request, runs on the io scheduler, and the result
        // comes back on the main thread, where the Toast and finish need to run.
        TicketMethods.getInstance()
                .createTicketObservable(getContentResolver(), email, subject, description, tags, attachments)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ticket -> {
                    // Success returns RESULT_OK with result_key_ticket_created true and closes the
                    // screen; on error only a Toast shows and the fields stay filled for another
                    // try.
                    setResult(RESULT_OK, new Intent().putExtra("result_key_ticket_created", true));
                    finish();
                }, error -> Toast.makeText(this, R.string.common_feedback_send_failed, Toast.LENGTH_LONG).show());
    }
}
