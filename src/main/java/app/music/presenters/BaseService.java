/*
 * Abstract base for the app's REST clients. Each instance builds its own OkHttp client, with
 * itself as the only interceptor, and a Retrofit proxy for the interface that getServiceClass
 * names. Every request then passes through intercept, which answers offline calls with a synthetic
 * 503, adds the standard headers and the stored session cookie, and sends the request. It then
 * stores any new session id from Set-Cookie and logs both sides. Subclass methods call
 * setCacheEnabled and then enqueue a call; intercept reads that flag when the request runs, and it
 * sets the Cache-Control header and whether the HTTP response cache is installed and flushed.
 */
package app.music.presenters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.HttpResponseCache;
import android.os.Build;

import app.config.constants.AppConstants;
import app.cookies.SessionCookieManager;
import app.log.AppLogger;
import app.util.connectivity.ConnectivityUtil;

import com.quaravex.android.app.music.application.MmmsApplication;

import retrofit2.Retrofit;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class BaseService<T> implements Interceptor {

    private T service;
    private Context context;
    private OkHttpClient httpClient;
    private Retrofit retrofit;
    private int connectTimeout = 10000;
    private TimeUnit connectTimeoutUnit = TimeUnit.MILLISECONDS;
    private int readTimeout = 120000;
    /**
     * Copies connectTimeoutUnit, so both timeouts are in milliseconds: 10 s to connect and 2 min
     * to read. It must stay declared after that field.
     */
    private TimeUnit readTimeoutUnit = connectTimeoutUnit;
    /**
     * Redirects are not followed, so a 3xx reply such as the 307 that PreListeningUrlCallback
     * reads comes back with its Location header intact.
     */
    private boolean followRedirects = false;
    private boolean cacheEnabled;

    private Interceptor interceptor = this;
    private String baseUrl = AppConstants.REST_API_URL;
    private String host = AppConstants.REST_API_HOST;

    public BaseService() {
        context = MmmsApplication.getInstance().getApplicationContext();

        // The client built below has no cookie jar, so cookies reach the server only through the
        // Cookie header that intercept adds.
        SessionCookieManager.createCookieManager();

        // The protected getters are read here, inside the superclass constructor, so an override
        // that reads subclass fields would see them before they are initialized.
        httpClient = new OkHttpClient.Builder()
                .addInterceptor(getInterceptor())
                .connectTimeout(getConnectTimeout(), getConnectTimeoutUnit())
                .readTimeout(getReadTimeout(), getReadTimeoutUnit())
                .followRedirects(isFollowRedirects())
                .build();

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(getBaseUrl());
        // Retrofit callbacks run one at a time on this instance's own background thread, not on
        // the Android main thread.
        builder.callbackExecutor(Executors.newSingleThreadExecutor());
        builder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
        builder.client(httpClient);

        retrofit = builder.build();

        service = retrofit.create(getServiceClass());
    }

    public abstract Class<T> getServiceClass();

    @SuppressLint("NewApi")
    private void installHttpCache() {
        // On API 14 and later HttpResponseCache is called directly; below that it is looked up by
        // reflection. A failure on either path is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                File httpCacheDir = new File(context.getApplicationContext().getCacheDir(), "http");
                // 10485760 bytes is 10 MiB, kept in an http folder under the app cache directory.
                HttpResponseCache.install(httpCacheDir, 10485760L);
            } catch (IOException e) {
                AppLogger.info("Cache not available");
            }
        } else {
            try {
                File httpCacheDir = new File(context.getApplicationContext().getCacheDir(), "http");
                Class.forName("android.net.http.HttpResponseCache")
                        .getMethod("install", File.class, long.class)
                        .invoke(null, httpCacheDir, 10485760L);
            } catch (Exception httpResponseCacheNotAvailable) {
                AppLogger.info("Cache not available");
            }
        }
    }

    @SuppressLint("NewApi")
    private void flushHttpCache() {
        // Writes pending entries to disk when a cache is installed; with none installed nothing
        // happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            if (cache != null) {
                cache.flush();
            }
        } else {
            try {
                Object cache = Class.forName("android.net.http.HttpResponseCache").getMethod("getInstalled").invoke(null);
                if (cache != null) {
                    Class.forName("android.net.http.HttpResponseCache").getMethod("flush").invoke(cache);
                }
            } catch (Exception httpResponseCacheNotAvailable) {
                AppLogger.info("Cache not available");
            }
        }
    }

    private static String getUserAgent() {
        // The http.agent system property takes precedence; MmmsApplication.buildUserAgent is used
        // only when that property is unset.
        String userAgent = System.getProperty("http.agent", MmmsApplication.buildUserAgent());
        AppLogger.info("Retrofit-User agent: " + userAgent);
        return userAgent;
    }

    protected String getBaseUrl() {
        return baseUrl;
    }

    protected String getHost() {
        return host;
    }

    protected int getConnectTimeout() {
        return connectTimeout;
    }

    protected TimeUnit getConnectTimeoutUnit() {
        return connectTimeoutUnit;
    }

    protected int getReadTimeout() {
        return readTimeout;
    }

    protected TimeUnit getReadTimeoutUnit() {
        return readTimeoutUnit;
    }

    protected Interceptor getInterceptor() {
        return interceptor;
    }

    public T getService() {
        return service;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        /*
         * Without connectivity no exception is thrown; a 503 response is returned instead,
         * so it can be handled by the callbacks.
         */
        if (!MmmsApplication.getInstance().isStreamingEnabled() && !ConnectivityUtil.checkConnectivity(context, null)) {
            return new Response.Builder()
                    .code(503)
                    .message("Service Unavailable")
                    .protocol(Protocol.HTTP_1_1)
                    .body(ResponseBody.create(MediaType.parse("application/json"), ""))
                    .request(chain.request())
                    .build();
        }


        long t1 = System.currentTimeMillis();

        Request request = chain.request();

        if (cacheEnabled) {
            installHttpCache();
        }

        String cacheControl = "no-cache";
        if (cacheEnabled) {
            // With the cache on, the header becomes max-stale=30; Locale.US keeps the digits ASCII
            // whatever the device locale.
            cacheControl = String.format(Locale.US, "max-stale=%1$d", 30);
        }

        Request.Builder requestBuilder = request.newBuilder();
        requestBuilder.addHeader("Cache-Control", cacheControl);
        requestBuilder.addHeader("Host", getHost());
        requestBuilder.addHeader("User-Agent", getUserAgent());
        requestBuilder.addHeader("X-Mm-UserAgent", MmmsApplication.buildUserAgent());
        requestBuilder.addHeader("Accept", "application/json");
        requestBuilder.addHeader("Accept-Encoding", "gzip");
        requestBuilder.addHeader("Accept-Charset", "UTF-8");
        requestBuilder.addHeader("X-MM-CORRELATION-ID", UUID.randomUUID().toString());

        // The method check runs first, so body() is read only for POSTs, which OkHttp always gives
        // a body. An empty POST is labelled text/plain; every other request, GET included, is
        // labelled application/json.
        if (request.method().equalsIgnoreCase("POST") && request.body().contentLength() == 0) {
            requestBuilder.addHeader("Content-Type", "text/plain");
        } else {
            requestBuilder.addHeader("Content-Type", "application/json");
        }

        // A fresh default CookieManager is created for each request and receives the stored
        // session cookie for this URL. The header itself is built from the returned cookie.
        CookieManager cookieManager = SessionCookieManager.createCookieManager();
        HttpCookie httpCookie = SessionCookieManager.loadSessionCookie(cookieManager, request.url().uri());

        if (httpCookie != null) {
            requestBuilder.addHeader("Cookie", String.valueOf(httpCookie));
        }

        final Request newRequest = requestBuilder.build();

        logRequest(newRequest);

        Response response = chain.proceed(newRequest);

        // Every service reads and writes the same preference, so a new id stored here is sent by
        // later requests from any service.
        SessionCookieManager.saveSessionCookies(response.headers("Set-Cookie"));

        if (cacheEnabled) {
            flushHttpCache();

        }
        long t2 = System.currentTimeMillis();
        // The duration is taken before the body is read, so it covers header preparation plus the
        // wait for the response headers.
        logResponse(response, t2 - t1);
        return response;
    }

    protected boolean isFollowRedirects() {
        return followRedirects;
    }

    /**
     * Returns this for chaining. intercept reads the current value when each request runs, not the
     * value at enqueue time.
     */
    public BaseService<T> setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
        return this;
    }

    private void logRequest(Request request) {
        // the session cookie is left out of the log
        String headers = request.headers().newBuilder().removeAll("Cookie").build().toString();
        String log = String.format("Retrofit-MMMS-HTTP-%1s: %2$s \n--Headers: \n%3$s", request.method(), request.url().toString(), headers);
        AppLogger.info(log);
    }

    private void logResponse(Response response, long duration) {
        String url = response.request().url().toString();
        int statusCode = response.code();
        // the session cookie is left out of the log
        String headers = response.headers().newBuilder().removeAll("Set-Cookie").build().toString();

        AppLogger.info(String.format("Retrofit-MMMS-HTTP-Response: %1$s \n--Status Code: %2$s \n--Headers: \n%3$s", url, statusCode, headers));

        AppLogger.debug(String.format("Service %1$s finished request in %2$d ms.", url, duration));

    }
}
