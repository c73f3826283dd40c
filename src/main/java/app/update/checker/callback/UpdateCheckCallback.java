package app.update.checker.callback;

import app.update.checker.model.UpdateInfo;

/**
 * Hears the outcome of an update check; null means no update.
 */
public interface UpdateCheckCallback {

    /**
     * Called on the main thread when UpdateCheckTask delivers the result.
     */
    void onUpdateChecked(UpdateInfo updateInfo);
}
