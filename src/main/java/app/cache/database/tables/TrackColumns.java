package app.cache.database.tables;

import android.provider.BaseColumns;

/**
 * The column names of the track table.
 *
 */
public class TrackColumns implements BaseColumns {


    /**
     * The only one constructor.
     */
    public TrackColumns() {}


    /**
     * The type
     */
    public static final String TYPE = "type";


    /**
     * The id of the article
     */
    public static final String ARTICLEID = "articleId";


    /**
     * The title
     */
    public static final String TITLE = "title";


    /**
     * The artist
     */
    public static final String ARTIST = "artist";


    /**
     * The duration
     */
    public static final String DURATION = "duration";


    /**
     * The count of tracks (album type)
     */
    public static final String NUMBEROFTRACKS = "numberOfTracks";


    /**
     * The thumbnail url
     */
    public static final String THUMBNAILURL = "thumbnailUrl";


    /**
     * The remaining count of downloads, licenses
     */
    public static final String REMAININGLICENSES = "remainingLicenses";


    /**
     * The track number in the album
     */
    public static final String TRACKNUMBER = "trackNumber";


    /**
     * The album artist
     */
    public static final String ALBUMARTIST = "albumArtist";


    /**
     * The album title
     */
    public static final String ALBUMTITLE = "albumTitle";


    /**
     * The price string
     */
    public static final String PRICESTRING = "priceString";


    /**
     * The boolean flag whether an album is purchasable or not
     */
    public static final String ALBUMPURCHASABLE = "albumPurchasable";


    /**
     * The id of the collection
     */
    public static final String COLLECTIONID = "collectionId";


    /**
     * The boolean flag whether the track has an unlimited license or not
     */
    public static final String HASUNLIMITEDLICENSE = "hasUnlimitedLicense";


    /**
     * The local file url for the downloaded track.
     */
    public static final String LOCALFILEURI = "localfileUri";


    /**
     * The remote file url (used for download)
     */
    public static final String REMOTEFILEURI = "remotefileUri";


    /**
     * The state of the download
     */
    public static final String STATE = "state";


    /**
     * The date when the track has been purchased
     */
    public static final String PURCHASE_DATE = "purchaseDate";


    /**
     * The date when the track download was started
     */
    public static final String DOWNLOAD_START_DATE = "downloadStartDate";


    /**
     * The user id of the track owner
     */
    public static final String USER_ID = "userId";
}
