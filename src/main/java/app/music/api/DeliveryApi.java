/*
 * Declares Retrofit calls whose replies are read as plain strings: a prelisten response per
 * article and a download response per wallet item.
 */
package app.music.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface DeliveryApi {

    @GET("/api/delivery/prelisten/{articleId}")
    Call<String> getPrelisten(@Path("articleId") long articleId);

    /**
     * collectionId is a boxed Long, so it may be null, and Retrofit then leaves that query
     * parameter out.
     */
    @GET("/api/delivery/download/{walletItemId}?clientType=APP")
    Call<String> getDownloadUrl(@Path("walletItemId") long walletItemId,
                                @Query("articleId") long trackId,
                                @Query("collectionId") Long collectionId);
}
