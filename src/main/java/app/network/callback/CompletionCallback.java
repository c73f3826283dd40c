/*
 * Handles a call whose reply carries no body: processSuccess puts nothing into resultData and
 * returns -1 for any response it is given.
 */
package app.network.callback;

import android.os.Bundle;

import retrofit2.Response;

public class CompletionCallback extends BaseCallback<Void> {


    public static final String TAG = CompletionCallback.class.getName();


    public CompletionCallback(ResultListener callback) {
        super(callback, TAG);
    }

    @Override
    protected int processSuccess(Response<Void> response, Bundle resultData) {

        return -1;
    }
}
