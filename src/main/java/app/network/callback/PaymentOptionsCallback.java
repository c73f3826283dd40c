/*
 * Converts the payment options list into PaymentOptionViewModel packages, stored under "packages".
 * Packages the server sent without a price get a money price derived from their initial credits.
 * processSuccess returns -1 for every status; any status other than 200 leaves the list empty.
 */
package app.network.callback;

import android.os.Bundle;

import app.common.StringUtils;
import app.config.constants.AppConstants;

import com.quaravex.android.app.music.communication.response.PaymentOptionsResponse;
import com.quaravex.android.app.music.models.view.PaymentOptionViewModel;
import com.quaravex.android.app.music.models.view.PriceType;
import com.quaravex.android.app.music.models.view.PriceViewModel;

import retrofit2.Response;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Callback used on getting payment packages from server
 */
public class PaymentOptionsCallback extends BaseCallback<ArrayList<PaymentOptionsResponse>> {

    public static final String TAG = PaymentOptionsCallback.class.getName();

    /**
     * Callback constructor
     *
     * @param resultListener result listener handles the request operation result
     */
    public PaymentOptionsCallback(ResultListener resultListener) {
        super(resultListener, TAG);
    }

    @Override
    protected int processSuccess(Response<ArrayList<PaymentOptionsResponse>> response, Bundle bundle) {
        int statusCode = response.code();

        // Created before the status check, so the bundle always receives a list, empty unless the
        // status is 200.
        ArrayList<PaymentOptionViewModel> packages = new ArrayList<>();

        if (statusCode == HttpURLConnection.HTTP_OK) {
            PaymentOptionViewModel packageDTO;

            for (PaymentOptionsResponse paymentOptionsResponse : response.body()) {
                packageDTO = new PaymentOptionViewModel(paymentOptionsResponse);

                // Only packages without a price get a fallback. 2 credits give 1.29 and 5 credits
                // give 2.49, formatted with AppConstants.locale. Any other credit count keeps 0.0,
                // and the package keeps a null price.
                if (packageDTO.getPrice() == null) {
                    int initialCredits = packageDTO.getInitialCredits();
                    double packagePrice = 0.0;

                    // Fallback money price for packages without a price
                    switch (initialCredits) {
                        case 2: {
                            packagePrice = 1.29;
                            break;
                        }
                        case 5: {
                            packagePrice = 2.49;
                            break;
                        }
                    }

                    // 0.0 means no credit case matched. The exact comparison holds because the
                    // value is only ever assigned literals, never computed.
                    if (packagePrice != 0.0) {
                        PriceViewModel priceViewModel = new PriceViewModel();
                        priceViewModel.setPriceType(PriceType.MONEY);
                        priceViewModel.setPrice(StringUtils.formatNumber(packagePrice, AppConstants.locale));
                        packageDTO.setPrice(priceViewModel);
                    }
                }

                packages.add(packageDTO);
            }
        }
        bundle.putParcelableArrayList("packages", packages);

        return -1;
    }
}
