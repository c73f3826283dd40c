package app.cache.database.tables;

import java.util.Locale;

/**
 * This enum defines all needed download states.
 *
 */
public enum DownloadStatus {

    // The download is added
    NEW("new"),

    // The download is started
    IN_PROGRESS("in_progress"),

    // The download is completed
    DONE("done"),

    // The download is paused
    PAUSED("paused"),

    // The download is failed
    FAILED("failed");


    private final String value;


    /**
     * Creates a new {@link DownloadStatus}.
     *
     * @param value The value
     */
    DownloadStatus(final String value) {
        this.value = value;
    }


    /**
     * Creates a new {@link DownloadStatus} from the given string value.
     *
     * @param value The value
     * @return      The {@link DownloadStatus}
     */
    public static DownloadStatus fromValue(final String value) {
        // Returns null when the value is null or matches no status.
        for ( DownloadStatus status : DownloadStatus.values() ) {
            if ( status.matches( value ) )
                return status;
        }
        return null;
    }


    /**
     * Checks if the value matches the given status name.
     *
     * @param name The name to check.
     * @return     true if match, else false
     */
    public boolean matches(final String name) {
        // The stored values are lowercase, so the input is lowercased before comparing. The match
        // is case-insensitive in that direction.
        return ( null != name ) && this.value.equals( name.toLowerCase( Locale.US ) );
    }


    /**
     * {@inheritDoc}.
     */
    @Override
    public String toString() {
        return value;
    }
}
