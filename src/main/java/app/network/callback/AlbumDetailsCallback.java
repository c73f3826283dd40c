/*
 * Turns an album-details response into an AlbumViewModel stored in the result bundle for the
 * listener, with its own message for a 404 and, through getErrorResId, for a 500. BaseCallback
 * decides which of the two steps runs and delivers the bundle.
 */
package app.network.callback;

import android.os.Bundle;

import com.quaravex.android.app.music.communication.response.item.ResponseItem;
import com.quaravex.android.app.music.models.view.AlbumViewModel;

import de.o2.android.app.music.R;

import app.log.AppLogger;

import retrofit2.Response;

public class AlbumDetailsCallback extends BaseCallback<ResponseItem> {
    public static final String TAG = AlbumDetailsCallback.class.getName();

    /**
     * Constructor
     *
     * @param listener a {@link ResultListener} to informs the caller when the response is received or when an error occurs
     */
    public AlbumDetailsCallback(ResultListener listener) {
        super(listener, TAG);
    }

    @Override
    protected int handleErrorStatus(Response<ResponseItem> response, Bundle extras) {
        // The result is 0 on every error path; a 404 gets the album-not-found message and reason
        // 1002, and other codes go to the base handling of 440 and 500.
        int result = 0;

        if (response.code() == 404) {
            //Not found
            extras.putInt("mmmsErrorReason", R.string.error_album_not_found);
            extras.putInt("errorReason", 1002);
        } else {
            result = super.handleErrorStatus(response, extras);
        }

        return result;
    }

    @Override
    protected int processSuccess(Response<ResponseItem> response, Bundle extras) {
        ResponseItem albumDetails;
        // -1 tells the listener the album was parsed; a missing body switches it to 0 and leaves
        // the bundle without albumInfo.
        int result = -1;

        if (response.body() != null) {
            albumDetails = response.body();
            extras.putParcelable("albumInfo", new AlbumViewModel(albumDetails));
        } else {
            AppLogger.error("AlbumDetailsCallback.onProcessSuccess, response.body() is null");
            result = 0;
        }

        return result;
    }

    @Override
    protected int getErrorResId() {
        return R.string.album_details_server_error;
    }
}
