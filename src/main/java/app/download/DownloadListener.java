/*
 * Implemented by a hosting activity to hear when a download stops: cancelled, failed, or
 * unopenable.
 */
package app.download;

public interface DownloadListener {
    
    void onDownloadStopped();
}
