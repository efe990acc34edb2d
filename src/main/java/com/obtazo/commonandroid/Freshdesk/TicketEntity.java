/* A helpdesk ticket as the helpdesk's JSON gives it; status 2 to 5 is Open to Closed. */
package com.obtazo.commonandroid.Freshdesk;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.obtazo.commonandroid.R;

import java.io.Serializable;

/**
 * Serializable because FeedbackManager passes a ticket as an Intent extra and TicketDetailActivity
 * reads it back with getSerializableExtra; Gson in TicketMethods fills the fields by their names,
 * which is why group_id keeps the JSON key's spelling.
 */
public class TicketEntity implements Serializable {

    public enum Status {
        /**
         * Gson matches a status by these names, so a JSON status of 2 reads as Open; a number
         * outside 2 to 5 matches no constant and Gson leaves status null.
         */
        @SerializedName("2") Open(R.string.common_status_open, R.drawable.ic_status_open),
        @SerializedName("3") Pending(R.string.common_status_pending, R.drawable.ic_status_pending),
        @SerializedName("4") Resolved(R.string.common_status_resolved, R.drawable.ic_status_resolved),
        @SerializedName("5") Closed(R.string.common_status_closed, R.drawable.ic_status_closed);

        final int textResId;
        final int iconResId;

        Status(int textResId, int iconResId) {
            this.textResId = textResId;
            this.iconResId = iconResId;
        }
    }

    private Long id;
    private String subject;
    private String description;
    private Status status;
    private Long group_id;

    /**
     * Only the subject is set, so status is null: getDisplayedStatus gives Unknown and
     * getStatusIconResId gives 0.
     */
    public static TicketEntity createEmptyTicket(String subject) {
        TicketEntity ticket = new TicketEntity();
        ticket.subject = subject;
        return ticket;
    }

    public String getSubject() {
        return subject;
    }

    public String getDescription() {
        return description;
    }

    public Status getStatus() {
        return status;
    }

    public Long getGroup_id() {
        return group_id;
    }

    public String getDisplayedStatus(Context context) {
        return null == status ? "Unknown" : context.getString(status.textResId);
    }

    public int getStatusIconResId() {
        return null == status ? 0 : status.iconResId;
    }
}
