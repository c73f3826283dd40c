/*
 * Handles the genre base info request. A non-null body is passed on whole as the "genreBaseInfo"
 * parcelable with result -1; a null body is logged and gives 0. Among error statuses only HTTP 404
 * is handled here, putting the not-found string resource under "mmmsErrorReason" and internal code
 * 1004 under "errorReason". Every other status goes to the BaseCallback handling, and
 * getErrorResId supplies the genre-specific server error message.
 */
package app.network.callback;

import android.os.Bundle;

import app.log.AppLogger;

import com.quaravex.android.app.music.models.view.GenreBaseInfoViewModel;

import de.o2.android.app.music.R;

import retrofit2.Response;

import java.net.HttpURLConnection;

/**
 * Callback used on getting genre base info from server
 */
public class GenreBaseInfoCallback extends BaseCallback<GenreBaseInfoViewModel> {

    public static final String TAG = GenreBaseInfoCallback.class.getName();

    /**
     * Callback constructor
     *
     * @param resultListener result listener handles the request operation result
     */
    public GenreBaseInfoCallback(ResultListener resultListener) {
        super(resultListener, TAG);
    }

    @Override
    protected int handleErrorStatus(Response<GenreBaseInfoViewModel> response, Bundle bundle) {
        int responseCode = response.code();
        int errorReasonResId;
        int internalErrorType;

        // For a 404 the base handler is never called, so only these two keys are set and 0 is
        // returned. A 500, for example, falls to default and gets whatever the base handling
        // produces.
        switch (responseCode) {
            case HttpURLConnection.HTTP_NOT_FOUND: {
                errorReasonResId = R.string.not_found_data;
                internalErrorType = 1004;
                bundle.putInt("mmmsErrorReason", errorReasonResId);
                bundle.putInt("errorReason", internalErrorType);

                return 0;
            }

            default: {
                return super.handleErrorStatus(response, bundle);
            }
        }
    }

    @Override
    protected int processSuccess(Response<GenreBaseInfoViewModel> response, Bundle bundle) {
        if (response.body() == null) {
            AppLogger.error("GenreBaseInfoCallback.onProcessSuccess, response.body() is null");
            return 0;
        }

        GenreBaseInfoViewModel genreBaseInfo = response.body();
        bundle.putParcelable("genreBaseInfo", genreBaseInfo);

        return -1;
    }

    @Override
    protected int getErrorResId() {
        return R.string.genre_info_server_error;
    }
}
