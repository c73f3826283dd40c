/*
 * Turns a genre listing into TrackViewModel items for one SearchType: albums, tracks, audio books
 * or artists. The search type fixed at construction drives two things: the SingleType each item
 * gets in processSuccess, and which search-specific error string getErrorResId returns. A 404 is
 * mapped to the not-found message and internal code 1004; other error statuses go to BaseCallback.
 * Every path through processSuccess returns -1, so a missing body or an empty genre still yields a
 * "list" and a "numberOfAllItems" in the bundle.
 */
package app.network.callback;

import android.os.Bundle;

import app.log.AppLogger;
import app.common.StringUtils;

import com.quaravex.android.app.music.communication.response.GenreResponse;
import com.quaravex.android.app.music.communication.response.item.GenreItem;
import com.quaravex.android.app.music.communication.response.item.ResponseItem;
import com.quaravex.android.app.music.models.view.SearchType;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;

import de.o2.android.app.music.R;

import retrofit2.Response;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Callback used on getting data of all type from server
 */
public class GenreCallback extends BaseCallback<GenreResponse> {

    public static final String TAG = GenreCallback.class.getName();

    /**
     * Read by both processSuccess and getErrorResId, so it must be set before either runs; the
     * constructor is the only place it is assigned.
     */
    private SearchType searchType;

    /**
     * Callback constructor
     *
     * @param resultListener result listener handles the request operation result
     * @param searchType     genre search type {@link SearchType} (albums, tracks, etc.)
     */
    public GenreCallback(ResultListener resultListener,
                         SearchType searchType) {
        super(resultListener, TAG);
        this.searchType = searchType;
    }

    @Override
    protected int handleErrorStatus(Response<GenreResponse> response, Bundle bundle) {
        int responseCode = response.code();
        int errorReasonResId;
        int internalErrorType;

        switch (responseCode) {
            case HttpURLConnection.HTTP_NOT_FOUND: {
                errorReasonResId = R.string.not_found_data;
                internalErrorType = 1004;
                // The same two keys and code 1004 as the genre base info callback, so a not-found
                // genre list and not-found genre info reach the bundle in the same form.
                bundle.putInt("mmmsErrorReason", errorReasonResId);
                bundle.putInt("errorReason", internalErrorType);

                return 0;
            }
            default: {
                return super.handleErrorStatus(response, bundle);
            }
        }
    }

    @Override
    protected int processSuccess(Response<GenreResponse> response, Bundle bundle) {
        // A null body is reported as an empty result, with total 0 and an empty list, rather than
        // as 0 the way the category callback does.
        if (response.body() == null) {
            AppLogger.error("GenreCallback.onProcessSuccess, response.body() is null");
            bundle.putInt("numberOfAllItems", 0);
            bundle.putParcelableArrayList("list", new ArrayList<>());

            return -1;
        }

        GenreResponse genreResponse = response.body();
        ArrayList<TrackViewModel> list = new ArrayList<>();
        // Holds the raw GenreItem list from the response; each entry is converted into a
        // TrackViewModel in the loop below.
        ArrayList<GenreItem> trackViewModels = genreResponse.getItems();

        // A null or empty item list skips the loop but still reaches the bundle puts below. The
        // result is an empty "list" alongside the server's total.
        if (!StringUtils.isNullOrEmpty(trackViewModels)) {
            TrackViewModel track;

            for (ResponseItem responseItem : trackViewModels) {
                track = new TrackViewModel(responseItem);

                // A SearchType outside these four cases leaves the constructor's default single
                // type. Only ARTISTS also copies the item's name into the artist name, which the
                // other types leave as constructed.
                switch (searchType) {
                    case ALBUMS: {
                        track.setSingleType(SingleType.ALBUM);
                        break;
                    }
                    case TRACKS: {
                        track.setSingleType(SingleType.TRACK);
                        break;
                    }
                    case AUDIO_BOOKS: {
                        track.setSingleType(SingleType.AUDIO_BOOK);
                        break;
                    }
                    case ARTISTS: {
                        track.setSingleType(SingleType.ARTIST);
                        track.setArtistName(responseItem.getName());
                        break;
                    }
                }
                list.add(track);
            }
        }
        bundle.putInt("numberOfAllItems", genreResponse.getNumberOfAllItems());
        bundle.putParcelableArrayList("list", list);

        return -1;
    }

    @Override
    protected int getErrorResId() {
        // Starts from the base message, so a SearchType outside the four cases keeps it. For
        // example, TRACKS returns search_tracks_server_error and ARTISTS returns
        // search_artists_server_error.
        int errorReason = super.getErrorResId();

        switch (searchType) {
            case ALBUMS: {
                errorReason = R.string.search_albums_server_error;
                break;
            }
            case TRACKS: {
                errorReason = R.string.search_tracks_server_error;
                break;
            }
            case AUDIO_BOOKS: {
                errorReason = R.string.search_audio_books_server_error;
                break;
            }
            case ARTISTS: {
                errorReason = R.string.search_artists_server_error;
                break;
            }
        }

        return errorReason;
    }
}
