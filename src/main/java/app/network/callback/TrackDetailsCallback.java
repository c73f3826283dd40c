/*
 * Turns a track details reply into a TrackViewModel stored under "trackInfo" and returns -1, or
 * returns 0 when the body is missing. Errors use a track-specific message resource. A 404 sets the
 * track-not-found message and reason 1004, and every other error status goes to the base class
 * handling.
 */
package app.network.callback;

import android.os.Bundle;

import com.quaravex.android.app.music.communication.response.item.TrackItem;
import com.quaravex.android.app.music.models.view.TrackViewModel;

import app.log.AppLogger;
import de.o2.android.app.music.R;
import retrofit2.Response;

public class TrackDetailsCallback extends BaseCallback<TrackItem> {


    public static final String TAG = TrackDetailsCallback.class.getName();


    public TrackDetailsCallback(ResultListener callback) {
        super(callback, TAG);
    }


    @Override
    protected int processSuccess(Response<TrackItem> response, Bundle resultData) {

        if (response.body() == null) {
            AppLogger.error("TrackDetailsCallback.onProcessSuccess, response.body() is null");
            return 0;
        }
        TrackItem trackItem = response.body();
        TrackViewModel trackViewModel = new TrackViewModel(trackItem);
        resultData.putParcelable("trackInfo", trackViewModel);
        return -1;
    }


    @Override
    protected int getErrorResId() {

        // Replaces the base class error message resource for this call.
        return R.string.track_details_server_error;
    }


    @Override
    protected int handleErrorStatus(Response<TrackItem> response, Bundle resultData) {

        // A 404 is answered here with 0 without calling the superclass, so the base handling for
        // that status does not run.
        if (response.code() == 404) {
            resultData.putInt(
                    "mmmsErrorReason",
                    R.string.error_track_not_found);
            resultData.putInt(
                    "errorReason",
                    1004);
            return 0;
        }
        return super.handleErrorStatus(response, resultData);
    }


}
