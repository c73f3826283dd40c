/*
 * Copies the content list of a textual-content group response into the bundle under content.
 */
package app.network.callback;

import android.os.Bundle;

import com.quaravex.android.app.music.communication.response.TextualContentGroupResponse;

import retrofit2.Response;

public class TextualContentGroupCallback extends BaseCallback<TextualContentGroupResponse> {
    public static final String TAG = TextualContentGroupCallback.class.getName();

    public TextualContentGroupCallback(ResultListener listener) {
        super(listener, TAG);
    }

    @Override
    protected int processSuccess(Response<TextualContentGroupResponse> response, Bundle extras) {

        // Only a 200 stores the list; every other success or redirect status still returns -1 with
        // nothing stored.
        if (response.code() == 200) {
            TextualContentGroupResponse resp = response.body();
            extras.putParcelableArrayList("content", resp.getContent());
        }
        return -1;
    }
}
