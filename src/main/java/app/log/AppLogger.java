/*
 * Sends the app's messages to the platform log under one tag, after a level filter set by init;
 * until then the level is VERBOSE, the lowest priority, so nothing is dropped. Every public method
 * funnels into log. The resource variants first pass through format, which needs the context that
 * init stores. The UpdateLogger returned by getInstance feeds the updater's messages into the same
 * path, so they share the tag and the filter.
 */
package app.log;

import android.content.Context;
import android.util.Log;

import app.update.UpdateLogger;

/**
 * The app's log facade. The *Res and *Formatted variants format a string resource with the given
 * arguments; messages below the configured level are dropped. Until init runs, everything is
 * logged and resource ids are written as numbers.
 */
public final class AppLogger {

    private static final String TAG = "MusicShop";
    /**
     * Maps the updater's info and error messages onto INFO and ERROR here, so a level of WARN
     * hides its progress messages but keeps its failures.
     */
    private static final UpdateLogger UPDATE_LOGGER = new UpdateLogger() {
        @Override
        public void logInfo(String message) {
            info(message);
        }

        @Override
        public void logException(String message, Throwable throwable) {
            errorThrowable(message, throwable);
        }

        @Override
        public void logError(String message) {
            error(message);
        }
    };

    private static Context context;
    private static int logLevel = Log.VERBOSE;

    private AppLogger() {
    }

    public static void init(Context appContext, int level) {
        context = appContext;
        logLevel = level;
    }

    public static UpdateLogger getInstance() {
        return UPDATE_LOGGER;
    }

    private static void log(int priority, String message, Throwable throwable) {
        // Priorities follow the platform constants, VERBOSE 2 up to ERROR 6: with the level at
        // WARN (5), a DEBUG call (3) returns here. Resource text has already been formatted by
        // then, because format runs while the argument is built.
        if (priority < logLevel) {
            return;
        }
        // String.valueOf turns a null message into the text "null" rather than failing.
        String text = String.valueOf(message);
        if (throwable != null) {
            text = text + '\n' + Log.getStackTraceString(throwable);
        }
        Log.println(priority, TAG, text);
    }

    private static String format(int resId, Object... args) {
        if (context == null) {
            return "#" + resId;
        }
        // Without arguments, getString returns the resource as written, so a % sign in it is not
        // read as a format specifier; with arguments the text goes through String.format. The *Res
        // methods pass an empty array and so take the first branch.
        return args == null || args.length == 0 ? context.getString(resId) : context.getString(resId, args);
    }

    public static void verboseFormatted(int resId, Object... args) {
        log(Log.VERBOSE, format(resId, args), null);
    }

    public static void debug(String message) {
        log(Log.DEBUG, message, null);
    }

    public static void debugRes(int resId) {
        log(Log.DEBUG, format(resId), null);
    }

    public static void debugFormatted(int resId, Object... args) {
        log(Log.DEBUG, format(resId, args), null);
    }

    public static void info(String message) {
        log(Log.INFO, message, null);
    }

    public static void infoRes(int resId) {
        log(Log.INFO, format(resId), null);
    }

    public static void infoFormatted(int resId, Object... args) {
        log(Log.INFO, format(resId, args), null);
    }

    public static void warn(String message) {
        log(Log.WARN, message, null);
    }

    public static void warnRes(int resId) {
        log(Log.WARN, format(resId), null);
    }

    public static void warnFormatted(int resId, Object... args) {
        log(Log.WARN, format(resId, args), null);
    }

    public static void warnThrowable(String message, Throwable throwable) {
        log(Log.WARN, message, throwable);
    }

    public static void error(String message) {
        log(Log.ERROR, message, null);
    }

    public static void errorRes(int resId) {
        log(Log.ERROR, format(resId), null);
    }

    public static void errorFormatted(int resId, Object... args) {
        log(Log.ERROR, format(resId, args), null);
    }

    public static void errorFormattedThrowable(int resId, Throwable throwable, Object... args) {
        log(Log.ERROR, format(resId, args), throwable);
    }

    public static void errorThrowable(String message, Throwable throwable) {
        log(Log.ERROR, message, throwable);
    }
}
