/* What the app keeps of the helpdesk user: the e-mail address that their tickets are listed by. */
package com.obtazo.commonandroid.Freshdesk;

public class CachedData {
    private final String emailAddress;

    public CachedData(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getEmailAddress() {
        return emailAddress;
    }
}
