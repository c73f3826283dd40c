/*
 * Puts a textual-content view model into the bundle under contentLabel and reports a 404 with its
 * own not-found reason.
 */
package app.network.callback;

import android.os.Bundle;

import com.quaravex.android.app.music.models.view.TextualContentViewModel;

import de.o2.android.app.music.R;

import retrofit2.Response;

public class TextualContentCallback extends BaseCallback<TextualContentViewModel> {
    public static final String TAG = TextualContentCallback.class.getName();

    /**
     * Constructor
     *
     * @param listener a {@link ResultListener} to informs the caller when the response is received or when an error occurs
     */
    public TextualContentCallback(ResultListener listener) {
        super(listener, TAG);
    }

    @Override
    protected int handleErrorStatus(Response<TextualContentViewModel> response, Bundle extras) {
        // Does not defer to BaseCallback, so 440 and 500 leave the bundle empty; the result is 0
        // for every status.
        if (response.code() == 404) {
            extras.putInt("mmmsErrorReason", R.string.not_found_data);
            extras.putInt("errorReason", 1004);
        }
        return 0;
    }

    @Override
    protected int processSuccess(Response<TextualContentViewModel> response, Bundle extras) {
        // Only a 200 stores the body, yet -1 is returned for any success or redirect, e.g. a 204
        // reports success without contentLabel.
        if (response.code() == 200) {
            extras.putParcelable("contentLabel", response.body());
        }
        return -1;
    }
}
