/*
 * Builds purchase requests from view models and sends them asynchronously through PurchaseApi.
 * Each public method first turns the base service's cache flag off, then gets the service, builds
 * the call and enqueues it. The callback wraps the caller's ResultListener, so results arrive
 * later through that listener rather than as return values. No order among these calls is enforced
 * here.
 */
package app.music.presenters;

import android.net.Uri;

import app.music.api.PurchaseApi;
import app.network.callback.ConfirmationCallback;
import app.network.callback.PaymentOptionsCallback;
import app.network.callback.PurchaseCallback;
import app.network.callback.PurchaseStatusCallback;
import app.network.callback.ResultListener;
import app.network.callback.TrackPaymentOptionsCallback;

import com.quaravex.android.app.music.models.view.PaymentOptionViewModel;
import com.quaravex.android.app.music.models.view.TrackViewModel;

/**
 * This is responsible for providing payment options and initiating track/album purchase
 */
public class PurchasePresenter extends BaseService<PurchaseApi> {

    public void loadInitialPaymentOptions(ResultListener postResultTo) {
        setCacheEnabled(false);
        getService().getInitialPaymentOptions().enqueue(new PaymentOptionsCallback(postResultTo));
    }

    public void loadTrackPurchaseOptions(TrackViewModel track,
                                         ResultListener postResultTo) {
        setCacheEnabled(false);
        // Options are keyed by the track id plus the string names of its single type and price
        // type. A null single type, price or price type would throw here before anything is sent.
        getService().getPaymentOptions(track.getId(), track.getSingleType().toString(), track.getPrice().getPriceType().toString())
                .enqueue(new TrackPaymentOptionsCallback(postResultTo));
    }

    /**
     * PurchaseCallback also receives the track and the chosen option, so the handler can relate
     * the outcome to what was bought.
     */
    public void purchaseTrack(PaymentOptionViewModel chosenOption,
                              TrackViewModel track,
                              ResultListener postResultTo) {
        setCacheEnabled(false);
        // Every numeric option field is sent as text through String.valueOf; a null campaign id is
        // left out of the form. The final argument fills the clientType form field.
        getService().purchaseArticle(track.getId(), chosenOption.getPurchaseId(), chosenOption.getDurationUnit(),
                String.valueOf(chosenOption.getDurationValue()), chosenOption.getPurchaseType().toString(),
                String.valueOf(chosenOption.getAmount()), chosenOption.getPackageId(), String.valueOf(chosenOption.getInitialCredits()),
                chosenOption.getCampaignId(), "APP")
                .enqueue(new PurchaseCallback(postResultTo, track, chosenOption));
    }

    public void purchasePackage(PaymentOptionViewModel chosenOption, ResultListener postResultTo) {
        setCacheEnabled(false);
        // The option's package id fills the subscriptionTypeId path segment. Duration value,
        // amount and initial credits are sent as text.
        getService().purchasePackage(chosenOption.getPackageId(), chosenOption.getPurchaseId(), chosenOption.getDurationUnit(),
                String.valueOf(chosenOption.getDurationValue()), String.valueOf(chosenOption.getAmount()),
                String.valueOf(chosenOption.getInitialCredits()), "APP")
                .enqueue(new PurchaseStatusCallback(postResultTo));
    }

    public void setCampaignId(String campaignId, ResultListener postResultTo) {
        setCacheEnabled(false);
        // Uri.encode escapes reserved characters in the campaign id before it becomes the path
        // segment.
        getService().setCampaignId(Uri.encode(campaignId)).enqueue(new ConfirmationCallback(postResultTo));
    }

    @Override
    public Class<PurchaseApi> getServiceClass() {
        return PurchaseApi.class;
    }
}
