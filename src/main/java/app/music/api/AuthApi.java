/*
 * Declares the Retrofit login endpoints: fetching the login dialog URL, logging in with an
 * identifier, a code type and a code, and logging out. The first two calls fix clientType=APP and
 * NewVersion=true in their URLs.
 */
package app.music.api;

import com.quaravex.android.app.music.models.view.LoginInfoDTO;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AuthApi {

    @GET("/api/getLoginDialogUrl?clientType=APP&NewVersion=true")
    Call<String> getLoginDialogUrl();

    @GET("/api/login?clientType=APP&NewVersion=true")
    Call<LoginInfoDTO> login(@Query("msisdn") String msisdnOrEmail,
                             @Query("codeType") String codeType,
                             @Query("code") String code);

    @GET("/api/logout")
    Call<Void> logout();
}
