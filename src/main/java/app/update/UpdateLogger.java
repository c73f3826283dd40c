/*
 * Receives the update code's informational, error and exception log messages.
 */
package app.update;

public interface UpdateLogger {

    void logInfo(final String message);

    void logException(final String message, final Throwable throwable);

    void logError(final String message);

}
