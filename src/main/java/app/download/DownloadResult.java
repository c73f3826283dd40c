/*
 * Immutable outcome of one download: either the saved file path with its content type, or the
 * exception that ended it. Each constructor fills one side and leaves the other null.
 */
package app.download;

public class DownloadResult {
    
    private final String filePath;
    private final String contentType;
    /**
     * Null exactly when the path constructor was used, so callers test it to tell success from
     * failure.
     */
    private final Exception error;
    
    public DownloadResult(final String filePath, final String contentType) {
        this.filePath = filePath;
        this.contentType = contentType;
        this.error = null;
    }
    
    public Exception getError() {
        return this.error;
    }
    
    public String getContentType() {
        return this.contentType;
    }
    
    public String getFilePath() {
        return this.filePath;
    }
    
    public DownloadResult(final Exception e) {
        this.filePath = null;
        this.contentType = null;
        this.error = e;
    }
    
}
