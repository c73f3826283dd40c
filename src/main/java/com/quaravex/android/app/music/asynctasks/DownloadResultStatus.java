/*
 * Possible outcomes of a download: success, cancellation, or a storage or other error.
 */
package com.quaravex.android.app.music.asynctasks;

public enum DownloadResultStatus {

	OK, CANCELLED, ERROR_EXTERNAL_STORAGE_NOT_WRITABLE, ERROR_NOT_ENOUGH_STORAGE_SPACE, ERROR_OTHER

}
