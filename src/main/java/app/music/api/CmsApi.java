/*
 * Declares Retrofit GET calls for CMS content: one call for the whole CMS response and one paged
 * call for a single collection. The collection's long id fills the path, and offset and limit go
 * in the query string.
 */
package app.music.api;

import com.quaravex.android.app.music.communication.response.CMSCollectionResponse;
import com.quaravex.android.app.music.communication.response.CMSResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CmsApi {

    @GET("/api/cms/")
    Call<CMSResponse> getCms();

    @GET("/api/cms/collection/{id}")
    Call<CMSCollectionResponse> getCmsCollection(@Path("id") long collectionId,
                                                 @Query("offset") int offset,
                                                 @Query("limit") int limit);
}
