/*
 * Interprets a purchase response for one track, album or audio book bought with a given payment
 * option. It fills the bundle with wallet items, an info code or an errorReason, and reports the
 * outcome to analytics. The status handlers write errorReason and info first; reportPurchase then
 * reads them back to build a screen name from "Purchase", the single type, Success or Failed, and
 * an error text. That name is sent with title, ids, campaign and price through AnalyticsTracker.
 * The order matters: the keys must be in the bundle before reportPurchase reads them.
 */
package app.network.callback;

import android.os.Bundle;

import app.tracking.AnalyticsTracker;

import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.communication.response.PaymentOptionsResponse;
import com.quaravex.android.app.music.communication.response.PaymentResponse;
import com.quaravex.android.app.music.models.view.PaymentOptionViewModel;
import com.quaravex.android.app.music.models.view.PriceType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.models.view.WalletItemDTO;

import de.o2.android.app.music.R;

import retrofit2.Response;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;

public class PurchaseCallback extends BaseCallback<PaymentResponse> {

    public static final String TAG = PurchaseCallback.class.getName();

    /**
     * Both may be null, in which case reportPurchase sends nothing to analytics.
     */
    private TrackViewModel track;
    private PaymentOptionViewModel paymentOption;

    /**
     * Callback constructor
     *
     * @param resultListener result listener handles the request operation result
     * @param track          track, album or audio book which has been purchased
     * @param paymentOption  payment option used in purchase request
     */
    public PurchaseCallback(ResultListener resultListener,
                            TrackViewModel track,
                            PaymentOptionViewModel paymentOption) {

        super(resultListener, TAG);
        this.track = track;
        this.paymentOption = paymentOption;
    }

    @Override
    protected int handleErrorStatus(Response<PaymentResponse> response, Bundle bundle) {
        // Every branch ends in a failed report and a return of 0. 420 adds nothing to the bundle.
        // 598 and 600 go through handleErrorBody with the pending-status message. 430 puts
        // errorReason 3, which reportPurchase turns into "out of charge". All other statuses use
        // the base handling.
        int responseCode = response.code();

        // Purchase failures are reported to analytics once at the end.
        switch (responseCode) {
            case 420: {
                break;
            }

            case 598:
            case 600: {
                handleErrorBody(responseCode, response, context.getString(R.string.error_pending_status_received_while_purchasing), bundle);
                break;
            }

            case 430: {
                int errorReason = 3;

                bundle.putInt("errorReason", errorReason);

                break;
            }

            default: {
                super.handleErrorStatus(response, bundle);
            }
        }
        // Called after the switch so the reason is already in the bundle. For example, a 430 is
        // read back as reason 3.
        reportPurchase(false, bundle);

        return 0;
    }

    @Override
    protected int processSuccess(Response<PaymentResponse> response, Bundle bundle) {
        int statusCode = response.code();
        PaymentResponse pResponse = response.body();
        ArrayList<WalletItemDTO> items = new ArrayList<>();

        int processStatus = 0;

        switch (statusCode) {
            // 200 collects the related wallet items, sets info 1 and returns -1. The report is a
            // success, so reportPurchase never looks at the reason or info.
            case HttpURLConnection.HTTP_OK: {
                for (PaymentOptionsResponse walletResponse : pResponse.getRelatedWalletItems()) {
                    items.add(new WalletItemDTO(walletResponse));
                }
                bundle.putParcelableArrayList("walletItems", items);
                bundle.putInt("info", 1);

                processStatus = -1;

                reportPurchase(true, bundle);

                break;
            }
            // 204 is reported to analytics as a success but returns 0, with errorReason 1 in the
            // bundle.
            case HttpURLConnection.HTTP_NO_CONTENT: {
                int errorReason = 1;

                bundle.putInt("errorReason", errorReason);
                reportPurchase(true, bundle);

                break;
            }

            // 220 returns -1 with wallet items like a 200, but sets info 2 and reports a failure.
            // No errorReason is set, so the lookup finds 0, matches no case, and the text is only
            // the " already purchased" suffix.
            case 220: {
                for (PaymentOptionsResponse walletResponse : pResponse.getRelatedWalletItems()) {
                    items.add(new WalletItemDTO(walletResponse));
                }
                bundle.putParcelableArrayList("walletItems", items);
                bundle.putInt("info", 2);
                processStatus = -1;


                reportPurchase(false, bundle);

                break;
            }

            // 230 puts errorReason 2, reported as "album has tracks already purchased", and
            // returns 0 without wallet items.
            case 230: {
                int errorReason = 2;

                bundle.putInt("errorReason", errorReason);

                processStatus = 0;

                reportPurchase(false, bundle);


            }

            default: {
                break;
            }
        }

        return processStatus;
    }

    /**
     * Bundle.getInt returns 0 for absent keys, so a missing errorReason leaves the text empty. A
     * reason code outside 3, 1, 2 and 1005 also leaves it empty. When info is 2, " already
     * purchased" is appended after a space.
     */
    private void reportPurchase(boolean success, Bundle bundle) {
        String errorReason = "";

        if (!success) {
            int reason = bundle.getInt("errorReason");
            int info = bundle.getInt("info");

            switch (reason) {
                case 3: {
                    errorReason = "out of charge";
                    break;
                }
                case 1: {
                    errorReason = "no items returned";
                    break;
                }
                case 2: {
                    errorReason = "album has tracks already purchased";
                    break;
                }
                case 1005: {
                    errorReason = "Error_440";
                    break;
                }
            }

            if (info == 2) {
                errorReason = String.format(Locale.getDefault(), "%s %s", errorReason, " already purchased");
            }
        }

        // Nothing is tracked unless both the track and the payment option were supplied at
        // construction.
        if (track == null || paymentOption == null) {
            return;
        } else {
            String screenName = String.format(Locale.getDefault(), "%s %s %s %s",
                    "Purchase",
                    track.getSingleType() != null ? track.getSingleType().toString() : "",
                    success ? "Success" : "Failed",
                    errorReason
            );

            AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(MmmsApplication.getInstance().getApplicationContext());
            Bundle params = analyticsTracker.createScreenBundle("Purchase", screenName);
            if (track.getTitle() != null) {
                params.putString("AN", track.getTitle());
            }
            params.putLong("AI", track.getId());
            params.putLong("AA", track.getArtistId());

            params.putString("CS", paymentOption.getCampaignId());
            if (paymentOption.getPrice() != null) {
                // Credit-priced options report "0". Money-priced options send their formatted
                // price string. An option without a price sends no PA key.
                if (paymentOption.getPrice().getPriceType() == PriceType.CREDIT) {
                    params.putString("PA", "0");
                } else {
                    params.putString("PA", paymentOption.getPrice().getPrice());
                }
            }

            AnalyticsTracker.getInstance(MmmsApplication.getInstance().getApplicationContext())
                    .trackScreenWithFacebook(success, params);
        }
    }

    @Override
    protected int getErrorResId() {
        return R.string.purchase_server_error;
    }
}
