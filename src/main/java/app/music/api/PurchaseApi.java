/*
 * Declares the Retrofit purchase endpoints: reading initial and per-article payment options,
 * setting a campaign id, and posting package or article purchases. The two purchase calls are
 * form-encoded POSTs whose option values are all typed as String, so callers convert numbers to
 * text first. Retrofit omits any field whose value is null from the form body.
 */
package app.music.api;

import com.quaravex.android.app.music.communication.response.PaymentOptionsResponse;
import com.quaravex.android.app.music.communication.response.PaymentResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.ArrayList;

public interface PurchaseApi {

    @GET("/api/purchase/initialPaymentOptions")
    Call<ArrayList<PaymentOptionsResponse>> getInitialPaymentOptions();

    /**
     * articleType and priceLink are sent as query strings; PurchasePresenter fills them from the
     * string names of the track's single type and price type.
     */
    @GET("/api/purchase/paymentOptions/{articleId}")
    Call<ArrayList<PaymentOptionsResponse>> getPaymentOptions(@Path("articleId") long articleId,
                                                              @Query("articleType") String articleType,
                                                              @Query("priceLink") String priceLink);

    @POST("/api/purchase/setCampaignId/{campaignId}")
    Call<Void> setCampaignId(@Path("campaignId") String campaignId);

    @FormUrlEncoded
    @POST("/api/purchase/package/{subscriptionTypeId}")
    Call<Void> purchasePackage(@Path("subscriptionTypeId") String subscriptionTypeId,
                               @Field("purchaseId") String purchaseId,
                               @Field("durationUnit") String durationUnit,
                               @Field("durationValue") String durationValue,
                               @Field("amount") String amount,
                               @Field("initialCredits") String initialCredits,
                               @Field("clientType") String appRequestParam);

    /**
     * Unlike purchasePackage, this call reads a PaymentResponse body and also sends
     * purchaseTypeStr, packageId and campaignId fields.
     */
    @FormUrlEncoded
    @POST("/api/purchase/article/{articleId}")
    Call<PaymentResponse> purchaseArticle(@Path("articleId") long articleId,
                                          @Field("purchaseId") String purchaseId,
                                          @Field("durationUnit") String durationUnit,
                                          @Field("durationValue") String durationValue,
                                          @Field("purchaseTypeStr") String purchaseTypeStr,
                                          @Field("amount") String amount,
                                          @Field("packageId") String packageId,
                                          @Field("initialCredits") String initialCredits,
                                          @Field("campaignId") String campaignId,
                                          @Field("clientType") String clientType);
}
