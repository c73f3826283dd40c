/*
 * Holds the user's push notification flag, which reads false until
 * setPushNotificationEnabled(true) is called.
 */
package com.quaravex.android.app.music.communication.response;

public class UserInfoResponse {

    private boolean pushNotificationEnabled;

    public boolean isPushNotificationEnabled() {
        return pushNotificationEnabled;
    }

    public void setPushNotificationEnabled(boolean pushNotificationEnabled) {
        this.pushNotificationEnabled = pushNotificationEnabled;
    }
}
