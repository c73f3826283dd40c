/*
 * Builds a list of TrackViewModel items from an artist's tracks, albums or audio books and hands
 * it, with the server's total count, to the listener through the bundle. The type string given at
 * construction picks the SingleType stamped on each item. It also picks the server-error message
 * that getErrorResId supplies when BaseCallback sees a 500.
 */
package app.network.callback;

import android.os.Bundle;

import com.quaravex.android.app.music.communication.response.ArtistDetailsResponse;
import com.quaravex.android.app.music.communication.response.item.ArtistItem;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;

import de.o2.android.app.music.R;

import java.util.ArrayList;

import app.common.StringUtils;
import app.log.AppLogger;

import retrofit2.Response;

public class ArtistDetailsCallback extends BaseCallback<ArtistDetailsResponse> {
    public static final String TAG = ArtistDetailsCallback.class.getName();

    /**
     * Raw type value, resolved with SingleType.resolveFromValue each time it is needed; a value
     * that resolves to null leaves item types unset and keeps the generic error message.
     */
    private String type;

    /**
     * Constructor
     *
     * @param listener a {@link ResultListener} to informs the caller when the response is received or when an error occurs
     * @param type     The type
     */
    public ArtistDetailsCallback(ResultListener listener, String type) {
        super(listener, TAG);
        this.type = type;
    }

    @Override
    protected int handleErrorStatus(Response<ArtistDetailsResponse> response, Bundle extras) {
        int result = 0;

        if (response.code() == 404) {
            //Not found
            extras.putInt("mmmsErrorReason", R.string.not_found_data);
            extras.putInt("errorReason", 1004);
        } else {
            result = super.handleErrorStatus(response, extras);
        }

        return result;
    }

    @Override
    protected int processSuccess(Response<ArtistDetailsResponse> response, Bundle extras) {
        // A missing body is still reported as success (-1) with a count of 0 and an empty list, so
        // receivers find both keys either way.
        if (response.body() == null) {
            AppLogger.error("ArtistDetailsCallback.onProcessSuccess, response.body() is null");
            extras.putInt("numberOfAllItems", 0);
            extras.putParcelableArrayList("list", new ArrayList<>());
            return -1;
        }
        ArtistDetailsResponse artistDetailsResponse = response.body();
        int result = -1;

        ArrayList<TrackViewModel> viewItems = new ArrayList<>();
        ArrayList<ArtistItem> items = artistDetailsResponse.getItems();
        // Null or empty items give an empty list while numberOfAllItems still carries the server's
        // count.
        if (!StringUtils.isNullOrEmpty(items)) {
            for (ArtistItem item : items) {
                TrackViewModel viewItem = new TrackViewModel(item);
                SingleType singleType = SingleType.resolveFromValue(type);
                if (singleType != null) {
                    // Only TRACK, ALBUM and AUDIO_BOOK are copied onto the item; any other
                    // resolved type leaves the item's single type as its constructor left it.
                    switch (singleType) {
                        case TRACK:
                            viewItem.setSingleType(SingleType.TRACK);
                            break;
                        case ALBUM:
                            viewItem.setSingleType(SingleType.ALBUM);
                            break;
                        case AUDIO_BOOK:
                            viewItem.setSingleType(SingleType.AUDIO_BOOK);
                            break;
                    }
                }
                viewItems.add(viewItem);
            }
        }

        extras.putInt("numberOfAllItems", artistDetailsResponse.getNumberOfAllItems());
        extras.putParcelableArrayList("list", viewItems);
        return result;
    }

    @Override
    protected int getErrorResId() {
        // Starts from the base unknown_server_error and replaces it per type, e.g. a type
        // resolving to ALBUM gives artist_details_albums_server_error; unresolved types keep the
        // base message.
        int errorResId = super.getErrorResId();
        SingleType singleType = SingleType.resolveFromValue(type);
        if (singleType != null) {
            switch (singleType) {
                case ALBUM:
                    errorResId = R.string.artist_details_albums_server_error;
                    break;
                case TRACK:
                    errorResId = R.string.artist_details_tracks_server_error;
                    break;
                case AUDIO_BOOK:
                    errorResId = R.string.artist_details_audio_books_server_error;
                    break;
            }
        }
        return errorResId;
    }
}
