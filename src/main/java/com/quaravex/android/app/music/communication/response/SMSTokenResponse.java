/*
 * Holds a recipient and a login string. Both getters return null when unset, with none of the
 * empty-string fallback that other response classes use.
 */
package com.quaravex.android.app.music.communication.response;

public class SMSTokenResponse {

    private String recipient;
    private String login;

    public String getLogin() {
        return login;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }
}
