package app.network.callback;

import android.os.Bundle;

import retrofit2.Response;

public class PackageCancelCallback extends BaseCallback<Void> {

    public static final String TAG = PackageCancelCallback.class.getName();

    /**
     * Built with no listener and no tag; processing a success always throws, so responses must not
     * reach it.
     */
    protected PackageCancelCallback() {
        super(null, null);
    }

    @Override
    protected int processSuccess(Response response, Bundle extras) {
        throw new AbstractMethodError();
    }
}
