package app.network.callback;

/**
 * Marks a callback whose own 403 handling must run: BaseCallback does not log in again and retry
 * the call for it.
 */
public interface RetryExemptCallback {
}
