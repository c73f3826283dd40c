/*
 * Performs one blocking HTTP GET against the update endpoint and turns a successful reply into an
 * UpdateInfo. The server base URL and logger live on a lazily created shared instance.
 * fetchUpdateInfo builds the query from them and its own arguments, rejects any non-200 status,
 * reads the body line by line and hands the joined text to UpdateInfo.fromJson. Non-200 replies
 * and thrown errors are logged through the optional logger and yield null.
 */
package app.update.checker;

import android.content.Context;

import app.update.UpdateLogger;
import app.update.checker.model.UpdateInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class UpdateChecker {

    private String baseUrl;
    private UpdateLogger logger;

    private static UpdateChecker instance;

    public UpdateChecker() {
    }

    /**
     * Set server base url
     */
    public void setBaseUrl(final String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Error logger
     */
    public void setLogger(final UpdateLogger logger) {
        this.logger = logger;
    }

    /**
     * Shared checker instance, configured only on the first call
     */
    public static UpdateChecker getInstance(final Context appContext, final String baseUrl,
                                            final String identifier, final UpdateLogger logger) {
        // Only the base URL and logger are actually kept. The context and identifier go to setters
        // that do nothing, and fetchUpdateInfo takes the identifier again as an argument.
        if (instance == null) {
            instance = new UpdateChecker();
            instance.attachContext(appContext);
            instance.setBaseUrl(baseUrl);
            instance.setIdentifier(identifier);
            instance.setLogger(logger);
        }
        return instance;
    }

    /**
     * No-op.
     */
    public void attachContext(final Context appContext) {
    }

    /**
     * No-op.
     */
    public void setIdentifier(final String identifier) {
    }

    /**
     * Check for update. Returns null when no update info could be fetched.
     */
    public UpdateInfo fetchUpdateInfo(final String identifier, final int versionCode, final int osVersion) {
        try {
            // Locale.ENGLISH keeps the %d numbers in ASCII digits on any device locale. For
            // example, identifier x, version 12 and OS 30 give
            // <base>/api/appVersionCheck?identifier=x&version=12&osVersion=30.
            String urlString = String.format(Locale.ENGLISH, "%1$s/api/appVersionCheck?identifier=%2$s&version=%3$d&osVersion=%4$d",
                    baseUrl, identifier, versionCode, osVersion);
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // getResponseCode sends the request. Any status other than 200 is logged with its code
            // and message and treated as no update.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                if (logger != null) {
                    logger.logError("Check for update error! " +
                            connection.getResponseCode() + " " +
                            connection.getResponseMessage());
                }
                return null;
            }

            InputStream inputStream = connection.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder jsonBuilder = new StringBuilder();
            String line;
            // Lines are joined without separators, which leaves JSON meaning intact because line
            // breaks there are only whitespace between tokens.
            while ((line = reader.readLine()) != null) {
                jsonBuilder.append(line);
            }
            // The reader is closed whether or not parsing succeeds. fromJson never returns null,
            // so a 200 reply always gives a non-null result even when keys are missing.
            try {
                return UpdateInfo.fromJson(jsonBuilder.toString());
            } finally {
                reader.close();
            }
        } catch (Throwable t) {
            // Catching Throwable turns malformed URLs, network failures and runtime errors alike
            // into a logged null result.
            if (logger != null) {
                logger.logException("Failed to check for application update.", t);
            }
            return null;
        }
    }
}
