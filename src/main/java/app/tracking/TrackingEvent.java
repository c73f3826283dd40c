package app.tracking;

/**
 * One report to the tracking endpoint: its type, the time it was made and the data.
 */
public class TrackingEvent {

    /**
     * Gson still writes this final instance field, so every event reports type "appInfo".
     */
    private final String type = "appInfo";
    private final long timestamp;
    private final TrackingData data;

    public TrackingEvent(TrackingData data) {
        this.data = data;
        this.timestamp = System.currentTimeMillis();
    }
}
