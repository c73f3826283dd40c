package app.network.callback;

import android.os.Bundle;

/**
 * Listener used by web service callbacks to handle the request result.
 */
public interface ResultListener {

    /**
     * Success handler for each request should be implemented here
     *
     * @param resultCode result code
     * @param bundle     request parameters bundle
     */
    void onSuccess(int resultCode, Bundle bundle, String tag);

    /**
     * Failure handler for each request should be implemented here
     *
     * @param resultCode result code
     * @param bundle     request parameters bundle
     */
    void onFailure(int resultCode, Bundle bundle, String tag);
}
