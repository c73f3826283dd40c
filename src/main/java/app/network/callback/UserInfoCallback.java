/*
 * Reads the push notification flag from a user info reply. A 200 stores it under
 * "pushNotificationEnabled" and returns -1, and any other code returns 0 with nothing stored.
 */
package app.network.callback;

import android.os.Bundle;

import com.quaravex.android.app.music.communication.response.UserInfoResponse;

import retrofit2.Response;

public class UserInfoCallback extends BaseCallback<UserInfoResponse> {


    public static final String TAG = UserInfoCallback.class.getName();


    public UserInfoCallback(ResultListener callback) {
        super(callback, TAG);
    }


    @Override
    protected int processSuccess(Response<UserInfoResponse> response, Bundle resultData) {

        if (response.code() == 200) {
            resultData.putBoolean("pushNotificationEnabled", response.body().isPushNotificationEnabled());
            return -1;
        }
        return 0;
    }
}
