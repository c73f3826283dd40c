/*
 * Public entry contract: configure stores server and app settings, and checkForUpdate then runs a
 * check for an activity and reports the outcome through a listener.
 */
package app.update;

import android.app.Activity;

import java.util.Locale;

public interface UpdateManager {

    void configure(final UpdateLogger logger, final Locale locale, final String baseUrl,
                         final String identifier, final String appName, final int versionCode);

    void checkForUpdate(final Activity activity, final AppUpdateManager.UpdateListener updateListener);

}
