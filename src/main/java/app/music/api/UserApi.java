/*
 * Declares two user calls. A POST sets the push notification status, with the enabled flag in the
 * query and a request body built by the caller; a GET reads the user's info.
 */
package app.music.api;

import com.quaravex.android.app.music.communication.response.UserInfoResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import okhttp3.RequestBody;

public interface UserApi {

    @POST("/api/user/pushNotification/status")
    Call<Void> setPushNotificationStatus(@Query("enabled") boolean isEnabled,
                                         @Body RequestBody requestBody);

    @GET("/api/user/info")
    Call<UserInfoResponse> getUserInfo();
}
