/*
 * Loads wallet contents through WalletApi: single paged article requests, subscriptions, remaining
 * credits, and a full load that pages through every item type. The full load picks item types from
 * AppConstants.WALLET_HIERARCHICAL. For each type it starts a chain of 20-item requests, in which
 * each successful page's callback enqueues the next page. Offset and running total are carried in
 * one-element arrays.
 */
package app.music.presenters;

import android.os.Bundle;

import app.config.constants.AppConstants;
import app.log.AppLogger;
import app.music.api.WalletApi;
import app.network.callback.RemainingCreditsCallback;
import app.network.callback.ResultListener;
import app.network.callback.SubscriptionsCallback;
import app.network.callback.WalletArticlesCallback;
import app.network.callback.WalletCallback;

import com.quaravex.android.app.music.models.view.SingleType;

import de.o2.android.app.music.R;

/**
 * This manages the loading of various types of items for the user's wallet
 */
public class WalletPresenter extends BaseService<WalletApi> {

    @Override
    public Class<WalletApi> getServiceClass() {
        return WalletApi.class;
    }

    public void loadWalletArticles(String articleType, int offset, int limit,
                                   ResultListener postResultTo) {
        setCacheEnabled(true);
        getService().getWalletArticles(articleType, offset, limit).enqueue(new WalletArticlesCallback(postResultTo, articleType));
    }

    public void loadSubscriptions(boolean includeCancelledSubscriptions,
                                  String subscriptionTypeId, ResultListener postResultTo) {
        setCacheEnabled(false);
        getService().getSubscriptions(includeCancelledSubscriptions,
                subscriptionTypeId).enqueue(new SubscriptionsCallback(postResultTo,
                includeCancelledSubscriptions));
    }

    public void loadRemainingCredits(ResultListener postResultTo) {
        setCacheEnabled(false);
        getService().getRemainingCredits().enqueue(new RemainingCreditsCallback(postResultTo));
    }

    public void loadAllWalletItems(ResultListener postResultTo, boolean complementaryLoad) {
        setCacheEnabled(true);

        String[] parentTypes;
        AppLogger.infoFormatted(R.string.getWalletIntentService_complementaryLoadingState, complementaryLoad);

        // A hierarchical wallet is fetched as three separate chains, one each for tracks, albums
        // and audiobooks. Otherwise one chain runs with a null type, which Retrofit omits, so
        // every type comes back in one list.
        if (AppConstants.WALLET_HIERARCHICAL) {
            parentTypes = new String[]{
                    SingleType.TRACK.toString(),
                    SingleType.ALBUM.toString(),
                    SingleType.AUDIO_BOOK.toString(),
            };
        } else {
            parentTypes = new String[]{null};
        }

        // Becomes -1 once loading of at least one item type was started
        int result = 0;
        for (String itemType : parentTypes) {
            try {
                // Fresh one-element arrays for each type keep each chain's offset and total apart.
                // The anonymous listener can still update them, because captured locals must be
                // effectively final.
                final int[] offset = {0};
                final int[] total = {0};
                loadWalletPage(complementaryLoad, itemType, offset, total);
                result = -1;
            } catch (Exception e) {
                // A failure to start a chain is logged, and the loop moves on to the next type.
                AppLogger.errorThrowable(WalletPresenter.class.getName(), e);
            }
        }
        // This fires once the chains are enqueued, before any page has returned, so the result
        // tells whether loading started, not that items arrived.
        postResultTo.onSuccess(result, null, WalletCallback.TAG);
    }

    /**
     * Loads one page of wallet articles and continues with the next page until all items are fetched.
     */
    private void loadWalletPage(final boolean complementaryLoad, final String itemType,
                                final int[] offset, final int[] total) {
        getService().getWalletArticles(itemType, offset[0], 20).enqueue(new WalletCallback(
                complementaryLoad,
                new ResultListener() {
                    @Override
                    public void onSuccess(int result, Bundle data, String tag) {
                        boolean isComplentaryFinished = data.getBoolean("isComplementaryLoadFinished");
                        int numberOfAllItems = data.getInt("numberOfAllItems");
                        // Offset and total advance by the values WalletCallback reports for this
                        // page. Example: with numberOfAllItems 45 and currentOffset 20 per page,
                        // offset goes 20, 40, then 60, so three pages are requested.
                        offset[0] = offset[0] + data.getInt("currentOffset");
                        total[0] = total[0] + data.getInt("totalCount");

                        // Paging also stops once the complementary load is reported finished, even
                        // if items remain.
                        if (numberOfAllItems > offset[0] && !isComplentaryFinished) {
                            // Recursive call for all wallet items to be fetched in batches.
                            loadWalletPage(complementaryLoad, itemType, offset, total);
                        } else {
                            AppLogger.infoFormatted(R.string.getWalletIntentService_gotWalletItemsOverall, total[0]);
                        }
                    }

                    // A failed page ends its chain: no further page is requested and nothing is
                    // logged here.
                    @Override
                    public void onFailure(int result, Bundle data, String tag) {
                    }
                }
        ));
    }

}
