/*
 * Keeps the server's JSESSIONID session id in the app's default SharedPreferences and carries it
 * from one HTTP exchange to the next. Before each request BaseService.intercept calls
 * createCookieManager and loadSessionCookie to turn the stored id into a cookie sent as the Cookie
 * header. Afterwards it passes the response's Set-Cookie values to saveSessionCookies, which
 * stores any new id. That preference key is the only state these calls share.
 */
package app.cookies;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.config.constants.AppConstants;
import app.log.AppLogger;
import app.util.text.TextUtil;

import com.quaravex.android.app.music.application.MmmsApplication;

import de.o2.android.app.music.R;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

public class SessionCookieManager {

    /**
     * Create the CookieManager and set it as default value.
     */
    public static CookieManager createCookieManager() {
        // Each call installs a new, empty manager as the process-wide default CookieHandler,
        // replacing the one installed before.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        CookieHandler.setDefault(cookieManager);
        return cookieManager;
    }

    /**
     * Save session cookies from response.
     *
     * @param headers List of Set-Cookie header values
     * @return whether a previously stored session id was replaced
     */
    public static boolean saveSessionCookies(List<String> headers) {
        boolean oldShouldBeCleared = false;
        Context context = MmmsApplication.getInstance().getApplicationContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String oldSessionId = sharedPreferences.getString("JSESSIONID", "");

        for (String header : headers) {
            // For "JSESSIONID=abc123; Path=/" the value is the text from the first '=' up to the
            // first ';', which gives abc123. Without a ';' it runs to the end of the header.
            if (header.contains("JSESSIONID")) {
                int endIndex;
                if (header.contains(";")) {
                    endIndex = header.indexOf(";");
                } else {
                    endIndex = header.length();
                }
                String sessionId = header.substring(header.indexOf("=") + 1, endIndex);
                // Compares against the id read on entry, and never stores an empty value. The
                // method returns true only when a non-empty stored id is replaced by a different
                // one.
                if (sessionId.length() > 0 && !oldSessionId.equals(sessionId)) {
                    sharedPreferences.edit().putString("JSESSIONID", sessionId).apply();
                    AppLogger.info("SessionCookieManager Save session cookie");

                    oldShouldBeCleared = !TextUtil.isEmpty(oldSessionId);
                }
            }
        }

        return oldShouldBeCleared;
    }

    /**
     * Load Session Cookie.
     */
    public static HttpCookie loadSessionCookie(CookieManager cookieManager, URI uri) {
        Context context = MmmsApplication.getInstance().getApplicationContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String oldSessionId = sharedPreferences.getString("JSESSIONID", null);
        AppLogger.info("SessionCookieManager Load session cookie");

        // Version 0 makes toString give the plain form, such as JSESSIONID=abc123, or JSESSIONID=
        // when nothing is stored. intercept sends that string as the Cookie header.
        HttpCookie httpCookie = new HttpCookie("JSESSIONID", oldSessionId == null ? "" : oldSessionId);
        httpCookie.setPath("/");
        httpCookie.setDomain(AppConstants.resources.getString(R.string.constants_rest_api_host));
        httpCookie.setVersion(0);
        cookieManager.getCookieStore().add(uri, httpCookie);
        return httpCookie;
    }
}
