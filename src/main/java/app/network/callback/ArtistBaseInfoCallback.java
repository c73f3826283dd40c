/*
 * Passes the parsed artist base info straight into the result bundle, and maps 400 and 404 to
 * their own message and reason codes.
 */
package app.network.callback;

import android.os.Bundle;

import com.quaravex.android.app.music.models.view.ArtistBaseInfoViewModel;

import de.o2.android.app.music.R;

import app.log.AppLogger;

import retrofit2.Response;

public class ArtistBaseInfoCallback extends BaseCallback<ArtistBaseInfoViewModel> {
    public static final String TAG = ArtistBaseInfoCallback.class.getName();

    /**
     * Constructor
     *
     * @param listener a {@link ResultListener} to informs the caller when the response is received or when an error occurs
     */
    public ArtistBaseInfoCallback(ResultListener listener) {
        super(listener, TAG);
    }

    @Override
    protected int handleErrorStatus(Response<ArtistBaseInfoViewModel> response, Bundle extras) {
        // This does not fall back to BaseCallback.handleErrorStatus, so a 440 or 500 leaves the
        // bundle empty and only the 0 result reaches the listener.
        int result = 0;
        switch (response.code()) {
            case 400:
                //Bad request
                extras.putInt("mmmsErrorReason", R.string.error_artist_info_bad_request);
                extras.putInt("errorReason", 1003);
                break;
            case 404:
                extras.putInt("mmmsErrorReason", R.string.not_found_artist);
                extras.putInt("errorReason", 1004);
                break;
        }
        return result;
    }

    @Override
    protected int processSuccess(Response<ArtistBaseInfoViewModel> response, Bundle extras) {
        // The body is already the view model, so it is stored as is under artistBaseInfo with
        // result -1; a null body yields 0 with nothing stored.
        if (response.body() != null) {
            ArtistBaseInfoViewModel artistBaseInfo = response.body();
            extras.putParcelable("artistBaseInfo", artistBaseInfo);

            return -1;
        } else {
            AppLogger.error("ArtistBaseInfoCallback.onProcessSuccess, response.body() is null");
            return 0;
        }
    }
}
