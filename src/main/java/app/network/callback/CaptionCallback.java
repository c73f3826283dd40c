/*
 * Turns a caption reply into result data. In processSuccess, a 200 reply puts its body under
 * "caption" and returns -1, and any other code returns 0. In handleErrorStatus, a 404 records a
 * not-found message resource and reason code 1004.
 */
package app.network.callback;

import android.os.Bundle;

import de.o2.android.app.music.R;
import retrofit2.Response;

public class CaptionCallback extends BaseCallback<String> {


    public static final String TAG = CaptionCallback.class.getName();


    public CaptionCallback(ResultListener callback) {
        super(callback, TAG);
    }


    @Override
    protected int processSuccess(Response<String> response, Bundle resultData) {

        if (response.code() == 200) {
            resultData.putString("caption", response.body());
            return -1;
        }

        return 0;
    }


    @Override
    protected int handleErrorStatus(Response<String> response, Bundle resultData) {

        if (response.code() == 404) {
            resultData.putInt(
                    "mmmsErrorReason",
                    R.string.not_found_data);
            resultData.putInt(
                    "errorReason",
                    1004);
        }
        // Returns 0 for every status. Statuses other than 404 leave resultData untouched.
        return 0;
    }


}
