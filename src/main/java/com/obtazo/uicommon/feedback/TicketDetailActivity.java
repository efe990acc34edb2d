/* Shows one ticket: its subject, status and description. */
package com.obtazo.uicommon.feedback;

import android.widget.TextView;

import com.obtazo.commonandroid.Freshdesk.TicketEntity;
import com.obtazo.commonandroid.R;
import com.obtazo.uicommon.activity.BaseActivity;

/**
 * Shows the ticket that FeedbackManager.showFeedbackDetailActivity puts in the Intent under
 * EXTRA_TICKET.
 */
public class TicketDetailActivity extends BaseActivity {
    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_ticket_detail);
    }

    @Override
    protected void setupView() {
        super.setupView();
        // The status text comes from getDisplayedStatus, which gives Unknown when the ticket has
        // no status.
        TicketEntity ticket = (TicketEntity) getIntent().getSerializableExtra(FeedbackManager.EXTRA_TICKET);
        ((TextView) findViewById(R.id.txtSubject)).setText(ticket.getSubject());
        ((TextView) findViewById(R.id.txtStatus)).setText(ticket.getDisplayedStatus(this));
        ((TextView) findViewById(R.id.txtDescription)).setText(ticket.getDescription());
    }
}
