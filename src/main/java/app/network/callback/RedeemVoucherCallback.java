/*
 * Reports a voucher redemption. A 200 reply stores its body string as creditCount and returns
 * RESULT_OK. Any other status puts the HTTP code under errorReason and returns RESULT_CANCELED,
 * whether it arrives through processSuccess or handleErrorStatus. Server errors use the
 * redeem-voucher error text.
 */
package app.network.callback;

import android.app.Activity;
import android.os.Bundle;

import de.o2.android.app.music.R;

import retrofit2.Response;

public class RedeemVoucherCallback extends BaseCallback<String> {

    public static final String TAG = RedeemVoucherCallback.class.getName();

    public RedeemVoucherCallback(ResultListener callback) {
        super(callback, TAG);
    }

    @Override
    protected int getErrorResId() {
        return R.string.redeem_subscription_voucher_server_error;
    }

    @Override
    protected int handleErrorStatus(Response<String> response, Bundle result) {
        // errorReason is written after the base call, so the status code, for example 404, is the
        // value left under that key, and the result is always RESULT_CANCELED.
        super.handleErrorStatus(response, result);
        result.putInt("errorReason", response.code());
        return Activity.RESULT_CANCELED;
    }

    @Override
    protected int processSuccess(Response<String> response, Bundle result) {
        int statusCode = response.code();
        if (statusCode == 200) {
            String creditCount = response.body();
            result.putString("creditCount", creditCount);
            return Activity.RESULT_OK;
        } else {
            result.putInt("errorReason", statusCode);
            return Activity.RESULT_CANCELED;
        }
    }
}
