/*
 * Converts a payment-options reply into a result Bundle. On success, status 200 yields payment
 * options and 220 yields wallet items, each as a parcelable list with an info value that says
 * which list is present. 204, 230 and unknown codes cancel, the first two with errorReason 1 and
 * 2. On error, 420 maps to the not-found-article text with errorReason 1002, and 598 and 600 map
 * to the pending-purchase text with errorReason 3. Other error codes go to the base handling.
 */
package app.network.callback;

import android.app.Activity;
import android.os.Bundle;

import app.log.AppLogger;

import com.quaravex.android.app.music.communication.response.PaymentOptionsResponse;
import com.quaravex.android.app.music.models.view.PaymentOptionViewModel;
import com.quaravex.android.app.music.models.view.WalletItemDTO;

import de.o2.android.app.music.R;

import retrofit2.Response;

import java.util.ArrayList;

public class TrackPaymentOptionsCallback extends BaseCallback<ArrayList<PaymentOptionsResponse>> {

    public static final String TAG = TrackPaymentOptionsCallback.class.getName();

    public TrackPaymentOptionsCallback(ResultListener callback) {
        super(callback, TAG);
    }

    @Override
    protected int handleErrorStatus(Response<ArrayList<PaymentOptionsResponse>> response, Bundle result) {
        switch (response.code()) {
            case 420:
                result.putInt("mmmsErrorReason", R.string.not_found_article);
                result.putInt("errorReason", 1002);
                break;
            case 598:
            case 600:
                // The pending message goes to the base class's handleErrorBody together with the
                // response; errorReason 3 is added afterwards.
                handleErrorBody(response.code(), response, context.getString(R.string.error_pending_status_received_while_purchasing), result);
                result.putInt("errorReason", 3);
                break;
            default:
                // Only this branch returns the base result. The handled codes leave the switch and
                // return RESULT_CANCELED.
                return super.handleErrorStatus(response, result);
        }
        return Activity.RESULT_CANCELED;
    }

    @Override
    protected int processSuccess(Response<ArrayList<PaymentOptionsResponse>> response, Bundle result) {
        int statusCode = response.code();
        ArrayList<PaymentOptionsResponse> body = response.body();

        switch (statusCode) {
            case 200: {
                ArrayList<PaymentOptionViewModel> paymentOptionViewModels = new ArrayList<>();
                // Both list cases expect a non-null body. An empty list still gives RESULT_OK,
                // with zero entries.
                for (PaymentOptionsResponse aBody : body) {
                    paymentOptionViewModels.add(new PaymentOptionViewModel(aBody));
                }
                AppLogger.infoFormatted(R.string.getPaymentOptionsIntentService_paymentOptions, paymentOptionViewModels.size());
                // info 1 means the list is under paymentOptions, and info 2 means it is under
                // walletItems.
                result.putInt("info", 1);
                result.putParcelableArrayList("paymentOptions", paymentOptionViewModels);
                return Activity.RESULT_OK;
            }
            case 204: {
                result.putInt("errorReason", 1);
                break;
            }
            case 220: {
                ArrayList<WalletItemDTO> walletItems = new ArrayList<>();
                for (PaymentOptionsResponse responseItem : body) {
                    walletItems.add(new WalletItemDTO(responseItem));
                }

                result.putInt("info", 2);
                result.putParcelableArrayList("walletItems", walletItems);
                return Activity.RESULT_OK;
            }
            case 230: {
                result.putInt("errorReason", 2);
                break;
            }
            default: {
                AppLogger.errorFormatted(R.string.getPaymentOptionsIntentService_unhandledStatusCodeReturned, statusCode);
                break;
            }
        }
        // Reached for 204, 230 and every status not listed above.
        return Activity.RESULT_CANCELED;
    }

    @Override
    protected int getErrorResId() {
        return R.string.purchase_server_error;
    }
}
