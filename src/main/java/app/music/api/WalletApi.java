/*
 * Declares Retrofit GET calls for the user's wallet: paged articles filtered by type,
 * subscriptions filtered by an include-cancelled flag and a type id, and the remaining credit
 * count as an Integer.
 */
package app.music.api;

import com.quaravex.android.app.music.communication.response.SubscriptionResponse;
import com.quaravex.android.app.music.communication.response.WalletResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import java.util.ArrayList;

public interface WalletApi {

    /**
     * WalletPresenter passes a null articleType when the wallet is not hierarchical, and Retrofit
     * then omits the parameter.
     */
    @GET("/api/wallet/articles")
    Call<WalletResponse> getWalletArticles(@Query("articleType") String articleType,
                                           @Query("offset") int offset,
                                           @Query("limit") int limit);

    @GET("/api/wallet/subscriptions")
    Call<ArrayList<SubscriptionResponse>> getSubscriptions(@Query("inclCancelled") boolean inclCancelled,
                                                           @Query("subTypeId") String subTypeId);

    @GET("/api/wallet/remainingCredits")
    Call<Integer> getRemainingCredits();
}
