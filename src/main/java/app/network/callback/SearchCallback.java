/*
 * Converts a search response into TrackViewModel items tagged with the SingleType matching the
 * SearchType given at construction, and puts them with the server's total count into the bundle.
 * The same SearchType picks the server-error message returned by getErrorResId, which BaseCallback
 * uses for a 500, while a 400 gets its own bad-request message here.
 */
package app.network.callback;

import android.os.Bundle;

import com.quaravex.android.app.music.communication.response.SearchResponse;
import com.quaravex.android.app.music.communication.response.item.ResponseItem;
import com.quaravex.android.app.music.communication.response.item.SearchItem;
import com.quaravex.android.app.music.models.view.SearchType;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;

import de.o2.android.app.music.R;

import java.util.ArrayList;

import app.common.StringUtils;
import app.log.AppLogger;

import retrofit2.Response;

public class SearchCallback extends BaseCallback<SearchResponse> {
    public static final String TAG = SearchCallback.class.getName();
    /**
     * Must not be null: both processSuccess and getErrorResId switch on it, and switching on a
     * null enum throws NullPointerException.
     */
    private SearchType searchType;

    /**
     * Constructor
     *
     * @param listener   a {@link ResultListener} to informs the caller when the response is received or when an error occurs
     * @param searchType The searchType
     */
    public SearchCallback(ResultListener listener, SearchType searchType) {
        super(listener, TAG);
        this.searchType = searchType;
    }

    @Override
    protected int handleErrorStatus(Response<SearchResponse> response, Bundle extras) {
        // A 400 gets the search bad-request message and reason 1003; all other statuses go to the
        // base handling of 440 and 500.
        int result = 0;

        if (response.code() == 400) {
            //Bad request
            extras.putInt("mmmsErrorReason", R.string.error_search_bad_request);
            extras.putInt("errorReason", 1003);
        } else {
            result = super.handleErrorStatus(response, extras);
        }

        return result;
    }

    @Override
    protected int processSuccess(Response<SearchResponse> response, Bundle extras) {
        // A missing body still counts as success with zero items, so receivers get both
        // numberOfAllItems and list.
        if (response.body() == null) {
            AppLogger.error("SearchCallback.onProcessSuccess, response.body() is null");
            extras.putInt("numberOfAllItems", 0);
            extras.putParcelableArrayList("list", new ArrayList<>());
            return -1;
        }
        SearchResponse searchResponse = response.body();
        int result = -1;

        ArrayList<TrackViewModel> viewItems = new ArrayList<>();
        // A total of zero skips the items entirely; otherwise null or empty items still give an
        // empty list next to the reported total.
        if (searchResponse.getNumberOfAllItems() != 0) {
            ArrayList<SearchItem> items = searchResponse.getItems();
            if (!StringUtils.isNullOrEmpty(items)) {
                for (final ResponseItem responseItem : items) {
                    TrackViewModel viewItem = new TrackViewModel(responseItem);
                    // Search types not listed leave the item's single type as its constructor set
                    // it.
                    switch (searchType) {
                        case TRACKS:
                            viewItem.setSingleType(SingleType.TRACK);
                            break;
                        case ALBUMS:
                            viewItem.setSingleType(SingleType.ALBUM);
                            break;
                        case AUDIO_BOOKS:
                            viewItem.setSingleType(SingleType.AUDIO_BOOK);
                            break;
                        case ARTISTS:
                            viewItem.setSingleType(SingleType.ARTIST);
                            //In case of Artist we store its name in the artist name field
                            viewItem.setArtistName(responseItem.getName());
                            break;
                    }
                    viewItems.add(viewItem);
                }
            }
        }

        // The reported total comes from the server, not from viewItems.size().
        extras.putInt("numberOfAllItems", searchResponse.getNumberOfAllItems());
        extras.putParcelableArrayList("list", viewItems);
        return result;
    }

    @Override
    protected int getErrorResId() {
        // For example ALBUMS yields search_albums_server_error; an unlisted type keeps the base
        // unknown_server_error.
        int errorResId = super.getErrorResId();
        switch (searchType) {
            case TRACKS:
                errorResId = R.string.search_tracks_server_error;
                break;
            case ALBUMS:
                errorResId = R.string.search_albums_server_error;
                break;
            case AUDIO_BOOKS:
                errorResId = R.string.search_audio_books_server_error;
                break;
            case ARTISTS:
                errorResId = R.string.search_artists_server_error;
                break;
        }
        return errorResId;
    }
}
