/*
 * Pairs a download's outcome status with its file; both are set at construction and only read
 * through getters.
 */
package com.quaravex.android.app.music.asynctasks;

import java.io.File;

public class DownloadResult {
    private DownloadResultStatus status;
    private File file;

    public DownloadResult(DownloadResultStatus status, File file) {
        super();
        this.status = status;
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public DownloadResultStatus getStatus() {
        return status;
    }

}
