/*
 * Turns a wallet listing into TrackViewModel items under "list", with the server total under
 * "numberOfAllItems". This happens only for four item types, compared case-insensitively: track,
 * audiobook_chapter, album and audiobook. A null body shows the unknown server error message and
 * returns 0. A body with any other item type returns 0 without touching the bundle or showing
 * anything.
 */
package app.network.callback;

import android.os.Bundle;

import app.common.StringUtils;

import com.quaravex.android.app.music.communication.response.WalletResponse;
import com.quaravex.android.app.music.communication.response.item.WalletItem;
import com.quaravex.android.app.music.models.view.TrackViewModel;

import de.o2.android.app.music.R;

import retrofit2.Response;

import java.util.ArrayList;

public class WalletArticlesCallback extends BaseCallback<WalletResponse> {

    public static final String TAG = WalletArticlesCallback.class.getName();

    /**
     * Compared with equalsIgnoreCase, so "TRACK" and "track" select the same conversion.
     */
    private String itemType;

    /**
     * Callback constructor
     *
     * @param resultListener result listener handles the request operation result
     * @param itemType       item type of wallet
     */
    public WalletArticlesCallback(ResultListener resultListener,
                           String itemType) {
        super(resultListener, TAG);
        this.itemType = itemType;
    }

    @Override
    protected int processSuccess(Response<WalletResponse> response, Bundle bundle) {
        int processStatus = 0;

        if (response.body() != null) {
            WalletResponse walletResponse = response.body();

            if (walletResponse != null) {
                ArrayList<WalletItem> items = walletResponse.getItems();
                int numberOfAllItems = walletResponse.getNumberOfAllItems();

                // Chapters and whole audio books are converted the same way as tracks and albums;
                // the TrackViewModel constructor receives each WalletItem unchanged.
                if (itemType.equalsIgnoreCase("track") ||
                        itemType.equalsIgnoreCase("audiobook_chapter")
                        || itemType.equalsIgnoreCase("album") ||
                        itemType.equalsIgnoreCase("audiobook")) {
                    // transform WalletItem to TrackViewModel
                    ArrayList<TrackViewModel> list = new ArrayList<>();
                    // A null or empty item list still returns -1, with an empty list and the
                    // server's total.
                    if (StringUtils.isNullOrEmpty(items) == false) {
                        for (WalletItem item : items) {
                            list.add(new TrackViewModel(item));
                        }
                    }

                    bundle.putInt("numberOfAllItems", numberOfAllItems);
                    bundle.putParcelableArrayList("list", list);

                    processStatus = -1;
                }
            } else {
                showError(context.getResources().getString(R.string.unknown_server_error));
            }
        } else {
            showError(context.getResources().getString(R.string.unknown_server_error));
        }
        return processStatus;
    }
}
