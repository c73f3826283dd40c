/*
 * Wraps the ContentApi endpoints for tracks, albums, audiobooks, artists, genres, categories,
 * captions, textual content and search. Each loader first sets the instance's cache flag. Where
 * several endpoints exist, it picks one from a selector (page id, search type or single type),
 * enqueues it and passes a matching callback, often along with that selector, which reports to the
 * ResultListener. When the selector matches no case, nothing is sent and the listener is not
 * called. searchSuggestions alone runs synchronously on the caller's thread.
 */
package app.music.presenters;

import app.music.api.ContentApi;
import app.network.callback.AlbumDetailsCallback;
import app.network.callback.ArtistBaseInfoCallback;
import app.network.callback.ArtistDetailsCallback;
import app.network.callback.CaptionCallback;
import app.network.callback.CategoryCallback;
import app.network.callback.GenreBaseInfoCallback;
import app.network.callback.GenreCallback;
import app.network.callback.ResultListener;
import app.network.callback.SearchCallback;
import app.network.callback.TextualContentCallback;
import app.network.callback.TextualContentGroupCallback;
import app.network.callback.TrackDetailsCallback;
import app.log.AppLogger;

import com.quaravex.android.app.music.communication.response.ArtistDetailsResponse;
import com.quaravex.android.app.music.communication.response.CategoryResponse;
import com.quaravex.android.app.music.communication.response.GenreResponse;
import com.quaravex.android.app.music.communication.response.SearchResponse;
import com.quaravex.android.app.music.communication.response.SearchSuggestionResponse;
import com.quaravex.android.app.music.communication.response.item.ResponseItem;
import com.quaravex.android.app.music.models.view.SearchType;
import com.quaravex.android.app.music.models.view.SingleType;

import de.o2.android.app.music.R;

import retrofit2.Call;

import java.io.IOException;
import java.util.ArrayList;

public class MusicService extends BaseService<ContentApi> {


    @Override
    public Class<ContentApi> getServiceClass() {
        return ContentApi.class;
    }

    public void loadTextualContentGroup(String category, String subCategory, ResultListener callback) {
        setCacheEnabled(true);
        getService().getTextualContentGroup(category, subCategory).enqueue(new TextualContentGroupCallback(callback));
    }

    /**
     * Blocks the calling thread until the reply arrives and asks for 20 suggestions from offset 0.
     * A network failure throws IOException, and body() is null for a non-2xx reply.
     */
    public ArrayList<SearchSuggestionResponse> searchSuggestions(String term) throws IOException {
        int suggestions = 20;
        setCacheEnabled(true);
        return getService().getSearchSuggestions(term, 0, suggestions).execute().body();
    }

    public void loadCaptionForCategory(long categoryId, ResultListener callback) {
        setCacheEnabled(false);
        getService().getCaptionForCategory(categoryId).enqueue(new CaptionCallback(callback));
    }

    public void loadAlbumOrAudiobook(ResultListener callback, long albumId, boolean loadingAudioBooksOnly) {
        setCacheEnabled(true);
        Call<ResponseItem> call = null;
        // True selects the audiobook endpoint and false the album endpoint. Both return a
        // ResponseItem handled by the same callback, so call is set on either path.
        if (loadingAudioBooksOnly) {
            call = getService().getAudiobook(albumId);
        } else {
            call = getService().getAlbum(albumId);
        }

        if (null != call) {
            call.enqueue(new AlbumDetailsCallback(callback));
        }
    }

    public void loadCategory(ResultListener callback, long categoryId, long pageId, int offset, int limit) {
        // There is no setCacheEnabled here, so the request uses whatever flag this instance last
        // had, which is false on a new instance.
        Call<CategoryResponse> call = null;
        // pageId 0 loads tracks, 1 albums and 2 audiobooks. Any other id, such as 3, is only
        // logged, and nothing is enqueued.
        if (pageId == 0L) {
            call = getService().getCategoryTracks(categoryId, offset, limit);
        } else if (pageId == 1L) {
            call = getService().getCategoryAlbums(categoryId, offset, limit);
        } else if (pageId == 2L) {
            call = getService().getCategoryAudiobooks(categoryId, offset, limit);
        } else {
            AppLogger.errorFormatted(R.string.categoryIntentService_notImplementedPageId, pageId);
        }

        if (null != call) {
            call.enqueue(new CategoryCallback(callback, pageId));
        }
    }

    /**
     * Load a genre from the server.
     *
     * @param callback   Callback for the result
     * @param genreId    id of the genre
     * @param searchType used filter for the genre
     * @param offset     Offset for pagination
     * @param limit      Limit for pagination
     */
    public void loadGenre(ResultListener callback, String genreId, SearchType searchType, int offset, int limit) {

        setCacheEnabled(true);
        Call<GenreResponse> call = null;
        // A null searchType throws NullPointerException at the switch. Values other than these
        // three, such as ARTISTS, leave call null, so no request is sent.
        switch (searchType) {
            case AUDIO_BOOKS:
                call = getService().getGenreAudiobooks(genreId, offset, limit);
                break;
            case ALBUMS:
                call = getService().getGenreAlbums(genreId, offset, limit);
                break;
            case TRACKS:
                call = getService().getGenreTracks(genreId, offset, limit);
                break;
        }
        if (null != call) {
            call.enqueue(new GenreCallback(callback, searchType));
        }
    }

    public void loadArtistDetails(ResultListener callback, long artistId, String singleTypeAsString, int offset, int limit) {
        setCacheEnabled(true);

        // When the string matches no SingleType and null comes back, the method ends without a
        // request. Known types outside the three cases are only logged.
        SingleType singleType = SingleType.resolveFromValue(singleTypeAsString);
        if (null != singleType) {
            Call<ArtistDetailsResponse> call = null;
            switch (singleType) {
                case AUDIO_BOOK:
                    call = getService().getArtistAudiobooks(artistId, offset, limit);
                    break;
                case ALBUM:
                    call = getService().getArtistAlbums(artistId, offset, limit);
                    break;
                case TRACK:
                    call = getService().getArtistTracks(artistId, offset, limit);
                    break;
                default:
                    AppLogger.warn("Querying artist details for single type " + singleTypeAsString + " is not implemented!");
            }

            if (null != call) {
                // The callback receives the original string, not the resolved enum.
                call.enqueue(new ArtistDetailsCallback(callback, singleTypeAsString));
            }
        }

    }

    public void loadTextualContent(String category, String subCategory, ResultListener callback) {
        setCacheEnabled(true);
        getService().getTextualContent(category, subCategory)
                .enqueue(new TextualContentCallback(callback));
    }

    public void loadTrackDetails(long id, ResultListener callback) {
        setCacheEnabled(true);
        getService().getTrack(id).enqueue(new TrackDetailsCallback(callback));
    }

    public void loadGenreBaseInfo(String genreId, ResultListener callback) {
        setCacheEnabled(true);
        getService().getGenre(genreId).enqueue(new GenreBaseInfoCallback(callback));
    }

    /**
     * Load the ArtistBaseInfo from the server.
     */
    public void loadArtistBaseInfo(long id, ResultListener callback) {
        setCacheEnabled(true);
        getService().getArtist(id).enqueue(new ArtistBaseInfoCallback(callback));
    }

    /**
     * Unlike loadGenre, this switch handles ARTISTS. Any other value sends nothing, and a null
     * searchType throws NullPointerException at the switch.
     */
    public void searchByType(ResultListener callback, String searchQuery, SearchType searchType, int offset, int limit) {
        setCacheEnabled(true);

        Call<SearchResponse> call = null;
        switch (searchType) {
            case TRACKS:
                call = getService().searchTracks(searchQuery, offset, limit);
                break;
            case ALBUMS:
                call = getService().searchAlbums(searchQuery, offset, limit);
                break;
            case AUDIO_BOOKS:
                call = getService().searchAudiobooks(searchQuery, offset, limit);
                break;
            case ARTISTS:
                call = getService().searchArtists(searchQuery, offset, limit);
                break;
        }

        if (null != call) {
            call.enqueue(new SearchCallback(callback, searchType));
        }
    }
}
