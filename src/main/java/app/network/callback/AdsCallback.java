/*
 * Result handler whose constructor passes a null listener and a null tag to the base class, and
 * whose success step throws AbstractMethodError instead of reading the response.
 */
package app.network.callback;

import android.os.Bundle;

import com.quaravex.android.app.music.models.view.AdsItemDTO;

import java.util.ArrayList;

import retrofit2.Response;

public class AdsCallback extends BaseCallback<ArrayList<AdsItemDTO>> {

    public static final String TAG = AdsCallback.class.getName();

    protected AdsCallback() {
        super(null, null);
    }

    @Override
    protected int processSuccess(Response response, Bundle extras) {
        throw new AbstractMethodError();
    }
}
