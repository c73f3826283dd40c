/*
 * Declares one form-encoded POST that redeems a subscription voucher, with the code in the path
 * and clientType in the form body; the reply is read as a String.
 */
package app.music.api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface VoucherApi {

    @FormUrlEncoded
    @POST("/api/voucher/redeemSubscriptionVoucher/{voucherCode}")
    Call<String> redeemSubscriptionVoucher(@Path("voucherCode") String voucherCode,
                                           @Field("clientType") String clientType);
}
