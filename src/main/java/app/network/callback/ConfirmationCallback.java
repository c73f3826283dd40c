/*
 * Reports completion of a bodiless call: processSuccess returns -1 for every response and adds no
 * values to resultData.
 */
package app.network.callback;

import android.os.Bundle;

import retrofit2.Response;

public class ConfirmationCallback extends BaseCallback<Void> {


    public static final String TAG = ConfirmationCallback.class.getName();


    public ConfirmationCallback(ResultListener callback) {
        super(callback, TAG);
    }


    @Override
    protected int processSuccess(Response<Void> response, Bundle resultData) {

        return -1;
    }
}
