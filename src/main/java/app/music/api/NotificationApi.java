package app.music.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface NotificationApi {

    /**
     * The msisdn query parameter carries the msisdn stored at login.
     */
    @GET("/api/notification/register/{registrationId}")
    Call<Void> registerNotification(@Path("registrationId") String registrationId,
                                    @Query("msisdn") String msisdn);
}
