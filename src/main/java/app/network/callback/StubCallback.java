/*
 * A callback built with a null listener and a null tag. Its protected constructor limits creation
 * to subclasses or same-package code, and processSuccess throws AbstractMethodError if it is
 * reached.
 */
package app.network.callback;

import android.os.Bundle;

import retrofit2.Response;

public class StubCallback extends BaseCallback<Void> {


    public static final String TAG = StubCallback.class.getName();


    protected StubCallback() {
        super(null, null);
    }


    @Override
    protected int processSuccess(Response response, Bundle resultData) {
        throw new AbstractMethodError();
    }


}
