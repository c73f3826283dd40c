/*
 * Declares the Retrofit GET endpoints for the music catalogue. These cover lookups of single
 * albums, audiobooks, tracks, artists and genres; paged album, audiobook and track lists per
 * artist, genre and category; phrase searches; search suggestions; and localized text. Every
 * method only builds a Call, and nothing is sent until the caller executes or enqueues it. The
 * configured converters turn the response body into the declared type, and paged methods send
 * offset and limit as query parameters.
 */
package app.music.api;

import com.quaravex.android.app.music.communication.response.ArtistDetailsResponse;
import com.quaravex.android.app.music.communication.response.CategoryResponse;
import com.quaravex.android.app.music.communication.response.GenreResponse;
import com.quaravex.android.app.music.communication.response.SearchResponse;
import com.quaravex.android.app.music.communication.response.SearchSuggestionResponse;
import com.quaravex.android.app.music.communication.response.TextualContentGroupResponse;
import com.quaravex.android.app.music.communication.response.item.ResponseItem;
import com.quaravex.android.app.music.communication.response.item.TrackItem;
import com.quaravex.android.app.music.models.view.ArtistBaseInfoViewModel;
import com.quaravex.android.app.music.models.view.GenreBaseInfoViewModel;
import com.quaravex.android.app.music.models.view.TextualContentViewModel;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.ArrayList;

/**
 * Genre methods take their id as a String, while album, audiobook, artist, track and category ids
 * are long.
 */
public interface ContentApi {

    // Albums
    @GET("/api/content/album/{id}")
    Call<ResponseItem> getAlbum(@Path("id") long albumId);

    /**
     * The search text travels as the searchPhrase query parameter, which Retrofit URL-encodes, so
     * callers pass spaces and symbols as they are. Offset and limit page through the hits.
     */
    @GET("/api/content/searchAlbums")
    Call<SearchResponse> searchAlbums(@Query("searchPhrase") String searchTerm,
                                      @Query("offset") int offset,
                                      @Query("limit") int limit);

    // Audiobooks
    @GET("/api/content/audiobook/{id}?includeDescription=true")
    Call<ResponseItem> getAudiobook(@Path("id") long audiobookId);

    /**
     * Shares SearchResponse with the album, artist and track searches, so all four searches are
     * read through the same response shape.
     */
    @GET("/api/content/searchAudiobooks")
    Call<SearchResponse> searchAudiobooks(@Query("searchPhrase") String searchTerm,
                                          @Query("offset") int offset,
                                          @Query("limit") int limit);

    // Artists
    @GET("/api/content/artistAlbums/{id}")
    Call<ArtistDetailsResponse> getArtistAlbums(@Path("id") long artistId,
                                                @Query("offset") int offset,
                                                @Query("limit") int limit);

    /**
     * The artist album, audiobook and track lists all return ArtistDetailsResponse and differ only
     * in the path segment; the artist id fills the {id} placeholder.
     */
    @GET("/api/content/artistAudiobooks/{id}")
    Call<ArtistDetailsResponse> getArtistAudiobooks(@Path("id") long artistId,
                                                    @Query("offset") int offset,
                                                    @Query("limit") int limit);

    @GET("/api/content/artistTracks/{id}")
    Call<ArtistDetailsResponse> getArtistTracks(@Path("id") long artistId,
                                                @Query("offset") int offset,
                                                @Query("limit") int limit);

    /**
     * Returns only the artist's base info, with no paging parameters; the paged lists come from
     * the artist album, audiobook and track endpoints.
     */
    @GET("/api/content/artist/{id}")
    Call<ArtistBaseInfoViewModel> getArtist(@Path("id") long artistId);

    @GET("/api/content/searchArtists")
    Call<SearchResponse> searchArtists(@Query("searchPhrase") String searchTerm,
                                       @Query("offset") int offset,
                                       @Query("limit") int limit);

    // Tracks
    @GET("/api/content/track/{id}")
    Call<TrackItem> getTrack(@Path("id") long trackId);

    /**
     * Uses the same searchPhrase, offset and limit parameters as the other three searches.
     */
    @GET("/api/content/searchTracks")
    Call<SearchResponse> searchTracks(@Query("searchPhrase") String searchTerm,
                                      @Query("offset") int offset,
                                      @Query("limit") int limit);

    // Genres
    @GET("/api/content/genreAlbums/{id}")
    Call<GenreResponse> getGenreAlbums(@Path("id") String genreId,
                                       @Query("offset") int offset,
                                       @Query("limit") int limit);

    /**
     * Retrofit percent-encodes the String genre id before placing it in the path.
     */
    @GET("/api/content/genreTracks/{id}")
    Call<GenreResponse> getGenreTracks(@Path("id") String genreId,
                                       @Query("offset") int offset,
                                       @Query("limit") int limit);

    @GET("/api/content/genreAudioBooks/{id}")
    Call<GenreResponse> getGenreAudiobooks(@Path("id") String genreId,
                                           @Query("offset") int offset,
                                           @Query("limit") int limit);

    /**
     * Keyed by the same String id that the genre list endpoints use.
     */
    @GET("/api/content/genre/{id}")
    Call<GenreBaseInfoViewModel> getGenre(@Path("id") String genreId);

    // Categories
    @GET("/api/content/categoryAlbums/{id}")
    Call<CategoryResponse> getCategoryAlbums(@Path("id") long categoryId,
                                             @Query("offset") int offset,
                                             @Query("limit") int limit);

    /**
     * Category lists page like the genre lists but take a long id and answer with
     * CategoryResponse.
     */
    @GET("/api/content/categoryTracks/{id}")
    Call<CategoryResponse> getCategoryTracks(@Path("id") long categoryId,
                                             @Query("offset") int offset,
                                             @Query("limit") int limit);

    /**
     * The three category lists page independently, so a caller walking more than one list needs a
     * separate offset for each.
     */
    @GET("/api/content/categoryAudiobooks/{id}")
    Call<CategoryResponse> getCategoryAudiobooks(@Path("id") long categoryId,
                                                 @Query("offset") int offset,
                                                 @Query("limit") int limit);

    /**
     * The caption is declared as a bare String rather than a model, so the Retrofit instance needs
     * a converter able to produce a String from the body.
     */
    @GET("/api/content/captionForCategory/{id}")
    Call<String> getCaptionForCategory(@Path("id") long categoryId);

    // Search suggestions
    @GET("/api/content/getSearchSuggestions")
    Call<ArrayList<SearchSuggestionResponse>> getSearchSuggestions(@Query("searchPhrasePrefix") String searchPhrasePrefix,
                                                                   @Query("offset") int offset,
                                                                   @Query("limit") int limit);

    // Textual content
    @GET("/api/content/textualContent/{contentLabel}")
    Call<TextualContentViewModel> getTextualContent(@Path("contentLabel") String contentLabel,
                                                     @Query("locale") String locale);

    /**
     * Both textual endpoints take a label in the path and a locale query parameter, which Retrofit
     * leaves out when null. This one returns a TextualContentGroupResponse for a whole group label
     * instead of one TextualContentViewModel.
     */
    @GET("/api/content/textualContentGroup/{groupLabel}")
    Call<TextualContentGroupResponse> getTextualContentGroup(@Path("groupLabel") String groupLabel,
                                                             @Query("locale") String locale);

}
