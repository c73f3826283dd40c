/*
 * Collects the one answer a callback delivers through ResultListener and lets a test wait for it
 * by pumping the Robolectric main looper. It also offers a sign-in helper that posts the login
 * form and takes the refresh token from the redirect it gets back.
 */
package app.music.presenters;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import app.network.callback.ResultListener;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** What a callback posts to its ResultListener; await() idles the main looper until it arrives. */
final class Result implements ResultListener {
    /**
     * Set only in set(), so await can tell a delivered answer from the field defaults (false, 0,
     * null).
     */
    boolean done;
    boolean success;
    int code;
    Bundle bundle;
    String tag;

    @Override
    public void onSuccess(int resultCode, Bundle data, String token) {
        set(true, resultCode, data, token);
    }

    @Override
    public void onFailure(int resultCode, Bundle data, String message) {
        set(false, resultCode, data, message);
    }

    /**
     * Success and failure share one store. The third string is the token on success and the
     * message on failure, and both are kept in tag.
     */
    private void set(boolean ok, int resultCode, Bundle data, String token) {
        done = true;
        success = ok;
        code = resultCode;
        bundle = data;
        tag = token;
    }

    Result await() throws InterruptedException {
        // The deadline is 10 s of wall time. Each turn runs the queued main-looper tasks, where
        // callbacks post, then sleeps 5 ms so background network threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Fails the test instead of returning defaults that could let a negative assertion pass.
        assertTrue("no result within 10 s", done);
        return this;
    }

    /** Signs in on the stand-in server's web page, as the login web view does, and returns the refresh token. */
    static String signIn(String msisdn, String password) throws Exception {
        // Redirects are not followed, so the Location header of the sign-in answer can be read
        // directly.
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).build();
        Request request = new Request.Builder().url("http://127.0.0.1:8089/signin")
                .post(new FormBody.Builder().add("msisdn", msisdn).add("password", password)
                        .add("redirect", "http://127.0.0.1:8089/loginredirect").build()).build();
        try (Response response = client.newCall(request).execute()) {
            // The token is the refreshToken query parameter of the redirect target;
            // try-with-resources closes the response.
            return HttpUrl.get(response.header("Location")).queryParameter("refreshToken");
        }
    }
}
