/*
 * Handles the response to a track download request. Both the error path and the success path put
 * the DownloadRequest given at construction into the bundle under "downloadRequest", so every
 * result carries the request it belongs to. Only an HTTP 307 redirect counts as success (-1), with
 * its Location header passed on as "deliveryUrl". Any other status that reaches processSuccess
 * returns 0.
 */
package app.network.callback;

import android.os.Bundle;

import com.quaravex.android.app.music.asynctasks.DownloadRequest;

import de.o2.android.app.music.R;

import retrofit2.Response;

/**
 * Callback used on downloading the track file from server
 */
public class DownloadCallback extends BaseCallback<String> {

    public static final String TAG = DownloadCallback.class.getName();

    private DownloadRequest downloadRequest;

    /**
     * Callback constructor
     *
     * @param resultListener result listener handles the request operation result
     * @param downloadRequest download request parameters object
     */
    public DownloadCallback(ResultListener resultListener,
                            DownloadRequest downloadRequest) {
        super(resultListener, TAG);
        this.downloadRequest = downloadRequest;
    }

    @Override
    protected int handleErrorStatus(Response<String> response, Bundle bundle) {
        // The base handling runs first, then the raw HTTP status goes under "errorReason"; for
        // example, a 404 response puts 404. The method returns 0 whatever the status.
        super.handleErrorStatus(response, bundle);
        int errorReason = response.code();

        bundle.putParcelable("downloadRequest", downloadRequest);
        bundle.putInt("errorReason", errorReason);

        return 0;
    }

    @Override
    protected int processSuccess(Response<String> response, Bundle bundle) {
        int statusCode = response.code();

        bundle.putParcelable("downloadRequest", downloadRequest);

        // A plain 200 is not treated as success here. Only the 307 redirect's Location target is
        // used as the delivery address.
        if (statusCode == 307) {
            bundle.putString("deliveryUrl", response.headers().get("Location"));
            return -1;
        }

        return 0;
    }

    @Override
    protected int getErrorResId() {
        return R.string.download_server_error;
    }
}
