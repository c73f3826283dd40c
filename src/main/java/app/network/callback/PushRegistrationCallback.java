package app.network.callback;

import android.os.Bundle;

import com.quaravex.android.app.music.application.MmmsApplication;

import retrofit2.Response;

/**
 * Callback that sets the application flag when the request succeeds
 */
public class PushRegistrationCallback extends BaseCallback<Void> {

    public static final String TAG = PushRegistrationCallback.class.getName();

    /**
     * Callback constructor
     *
     * @param resultListener result listener handles the request operation result
     */
    public PushRegistrationCallback(ResultListener resultListener) {
        super(resultListener, TAG);
    }

    @Override
    protected int processSuccess(Response<Void> response, Bundle bundle) {
        // The flag is set only when the HTTP status is 2xx; any other status returns 0 and leaves
        // the flag as it was.
        if (response.isSuccessful()) {
            // The download-over-Wi-Fi setting is switched on, not toggled.
            MmmsApplication.getInstance().setDownloadOverWifi(true);
        } else {
            return 0;
        }

        // A 2xx answer returns -1 and any other answer returns 0. WalletArticlesCallback uses the
        // same pair.
        return -1;
    }
}
