/*
 * Turns a prelisten reply into a result Bundle. Only a 307 counts as success, and its Location
 * header is stored under preListeningUrl. Any other status returns RESULT_CANCELED and adds
 * nothing.
 */
package app.network.callback;

import android.app.Activity;
import android.os.Bundle;

import retrofit2.Response;

public class PreListeningUrlCallback extends BaseCallback<String> {

    public static final String TAG = PreListeningUrlCallback.class.getName();

    public PreListeningUrlCallback(ResultListener callback) {
        super(callback, TAG);
    }

    @Override
    protected int processSuccess(Response<String> response, Bundle result) {
        if (response.code() == 307) {
            result.putString("preListeningUrl", response.headers().get("Location"));
            return Activity.RESULT_OK;

        } else {
            return Activity.RESULT_CANCELED;
        }
    }
}
