/*
 * Holds the display data for one catalog item, whose kind (track, album, audio book or chapter) is
 * given by singleType. It can be built from a catalog response item, a CMS item or a wallet item,
 * and each constructor copies a different subset of fields and normalises the image URL. Instances
 * travel between Android components as Parcelables: writeToParcel and readFromParcel share one
 * fixed field order, which subclasses extend by calling super first. Fields that a source does not
 * supply keep their defaults, such as TRACK for singleType and true for albumPurchasable.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

import app.config.constants.AppConstants;
import app.common.StringUtils;
import app.util.url.UrlUtil;

import com.quaravex.android.app.music.communication.response.PaymentOptionsResponse;
import com.quaravex.android.app.music.communication.response.item.CMSItem;
import com.quaravex.android.app.music.communication.response.item.PriceItem;
import com.quaravex.android.app.music.communication.response.item.ResponseItem;
import com.quaravex.android.app.music.communication.response.item.WalletItem;

import java.util.ArrayList;
import java.util.Locale;

public class TrackViewModel extends ArticleViewModel {

    private String title;
    private int trackNumber;
    private long artistId;
    private String artistName;
    private long length;
    private int numberOfTracks;
    private String imageUrl;
    /**
     * Starts as TRACK. The CMS constructor never changes it.
     */
    private SingleType singleType = SingleType.TRACK;
    private long albumId;
    private long walletId;
    private String albumArtist;
    private String albumTitle;
    /**
     * A boxed Boolean that starts as true. writeToParcel unboxes it, so it must not be null when
     * the object is parcelled.
     */
    private Boolean albumPurchasable = true;
    private String remoteFileUrl;
    private long releaseDate;
    private boolean bundleOnly;
    private boolean hasSummerCampaign;
    /**
     * Kept only in memory. It is not written to the parcel, so a parcelled copy starts at
     * NOT_STARTED.
     */
    private PreviewStatus previewStatus = PreviewStatus.NOT_STARTED;

    public static final Parcelable.Creator<TrackViewModel> CREATOR = new Parcelable.Creator<TrackViewModel>() {
        public TrackViewModel createFromParcel(Parcel parcel) {
            return new TrackViewModel(parcel);
        }

        public TrackViewModel[] newArray(int size) {
            return new TrackViewModel[size];
        }
    };

    public TrackViewModel() {
        // public default constructor
    }

    /**
     * Copies catalog fields from a response item. The artist id and name are filled only when an
     * artist is present, and the price only when a price item is present; otherwise they keep
     * their defaults.
     */
    public TrackViewModel(ResponseItem responseItem) {
        id = responseItem.getId();
        ResponseItem artist = responseItem.getArtist();
        if (artist != null) {
            artistId = artist.getId();
            artistName = artist.getName();
        }

        length = responseItem.getDurationInSecs();
        numberOfTracks = responseItem.getNrOfTracks();

        title = responseItem.getTitle();
        trackNumber = responseItem.getTrackNr();
        PriceItem priceItem = responseItem.getPrice();
        if (priceItem != null) {
            price = new PriceViewModel(priceItem);
        }

        imageUrl = responseItem.getThumbnailURL();
        // Unlike the other two constructors, this path does not encode the thumbnail URL; it only
        // adds the scheme.
        updateImageURLWithSchema();

        // An empty collection item type means a plain track, and any other value is looked up by
        // name. The value must be non-null because isEmpty is called on it.
        singleType = responseItem.getCollectionItemType().isEmpty() ?
                SingleType.TRACK :
                SingleType.resolveFromValue(responseItem.getCollectionItemType());

        albumId = responseItem.getAlbumId();
        albumArtist = responseItem.getAlbumArtist();
        albumTitle = responseItem.getAlbumTitle();
        releaseDate = responseItem.getReleaseDate();
        bundleOnly = responseItem.isBundleOnly();
        hasSummerCampaign = responseItem.isHasSummerCampaign();
    }

    /**
     * Fills the subset of fields that a CMS item carries. singleType, trackNumber, albumArtist and
     * releaseDate are left at their defaults.
     */
    public TrackViewModel(CMSItem cmsItem) {
        id = cmsItem.getMapiId();
        artistId = cmsItem.getArtistMapiId();
        artistName = cmsItem.getArtistName();
        albumId = cmsItem.getAlbumMapiId();

        length = cmsItem.getDurationInSecs();
        numberOfTracks = cmsItem.getNrOfTracks();
        albumTitle = cmsItem.getAlbumTitle();
        title = cmsItem.getCaption();
        // The URL is encoded before the http prefix is added.
        imageUrl = UrlUtil.ensureHttpPrefix(UrlUtil.encodeUrl(cmsItem.getThumbnailURL()));
        PriceItem priceItem = cmsItem.getPrice();

        if (priceItem != null) {
            price = new PriceViewModel(priceItem);
        }

        bundleOnly = cmsItem.isBundleOnly();
        hasSummerCampaign = cmsItem.isHasSummerCampaign();
    }

    /**
     * Builds the model from a wallet item. This is the only constructor that sets
     * albumPurchasable; the others leave it at true.
     */
    public TrackViewModel (WalletItem walletItem) {

        id = walletItem.getArticleId();
        artistName = walletItem.getArtistName();
        albumId = walletItem.getAlbumId();
        numberOfTracks = walletItem.getNrOftracks();
        length = walletItem.getDurationInSecs();
        albumTitle = walletItem.getAlbumTitle();
        title = walletItem.getArticleTitle();
        imageUrl = UrlUtil.encodeUrl(walletItem.getThumbnailURL());
        updateImageURLWithSchema();
        albumPurchasable = walletItem.getAlbumPurchasable();
        PriceItem priceItem = walletItem.getPrice();

        if (priceItem != null) {
            price = new PriceViewModel(priceItem);
        }

        // Lowercased with Locale.US so the comparison does not depend on the device locale. A
        // value that matches none of the four types leaves singleType at TRACK.
        String walletItemType = walletItem.getWalletItemType().toLowerCase(Locale.US);

        if (SingleType.TRACK.equalsName(walletItemType)) {
            singleType = SingleType.TRACK;
        }
        else if (SingleType.AUDIO_BOOK_CHAPTER.equalsName(walletItemType)) {
            singleType = SingleType.AUDIO_BOOK_CHAPTER;
        }
        else if (SingleType.ALBUM.equalsName(walletItemType)) {
            singleType = SingleType.ALBUM;
        }
        else if (SingleType.AUDIO_BOOK.equalsName(walletItemType)) {
            singleType = SingleType.AUDIO_BOOK;
        }

        bundleOnly = walletItem.isBundleOnly();
        hasSummerCampaign = walletItem.isHasSummerCampaign();

        // When the wallet item reports no track count, the number of collection articles is used
        // instead. For example, 0 tracks with 12 collection articles gives 12.
        if (numberOfTracks == 0) {
            ArrayList<PaymentOptionsResponse> paymentOptionsResponses = walletItem.getCollectionArticles();
            if (!StringUtils.isNullOrEmpty(paymentOptionsResponses)) {
                numberOfTracks = paymentOptionsResponses.size();
            }
        }
    }

    /**
     * Field initialisers run before this body, so previewStatus keeps NOT_STARTED while every
     * other field of this class is overwritten from the parcel.
     */
    private TrackViewModel(Parcel in) {
        readFromParcel(in);
    }

    public String getAlbumArtist() {
        return albumArtist;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getAlbumTitle(){
        return albumTitle;
    }

    public long getArtistId() {
        return artistId;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public long getLength() {
        return length;
    }

    public int getNumberOfTracks() {
        return numberOfTracks;
    }

    public PreviewStatus getPreviewStatus() {
        return previewStatus;
    }

    public long getReleaseDate() {
        return releaseDate;
    }

    public String getRemoteFileUrl() {
        return remoteFileUrl;
    }

    public SingleType getSingleType() {
        return singleType;
    }

    public String getTitle() {
        return title;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public long getWalletId() {
        return walletId;
    }

    public boolean hasSummerCampaign() {
        return hasSummerCampaign;
    }

    public Boolean isAlbumPurchasable() {
        return albumPurchasable;
    }

    public boolean isBundleOnly() {
        return bundleOnly;
    }

    /**
     * Reads the fields in exactly the order that writeToParcel writes them. A change to either
     * method must be mirrored in the other, and in any subclass that appends its fields after
     * super. Booleans come back from ints, where 1 means true.
     */
    @Override
    public void readFromParcel(Parcel in) {
        id = in.readLong();
        title = in.readString();
        trackNumber = in.readInt();
        artistId = in.readLong();
        artistName = in.readString();
        length = in.readLong();
        numberOfTracks = in.readInt();
        // price is inherited. Passing PriceViewModel's class loader lets the parcelled price be
        // rebuilt, and a null written by writeParcelable reads back as null.
        price = in.readParcelable(PriceViewModel.class.getClassLoader());
        imageUrl = in.readString();
        singleType = SingleType.resolveFromValue(in.readString());
        albumId = in.readLong();
        albumArtist = in.readString();
        albumTitle = in.readString();
        remoteFileUrl = in.readString();
        walletId = in.readLong();
        bundleOnly = in.readInt() == 1;
        albumPurchasable = in.readInt() == 1;
        releaseDate = in.readLong();
        hasSummerCampaign = in.readInt() == 1;
    }

    public void setAlbumArtist(String albumArtist) {
        this.albumArtist = albumArtist;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public void setAlbumPurchasable(Boolean albumPurchasable) {
        this.albumPurchasable = albumPurchasable;
    }

    public void setAlbumTitle(String albumTitle){
        this.albumTitle = albumTitle;
    }

    public void setArtistId(long artistId) {
        this.artistId = artistId;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setBundleOnly(boolean bundleOnly) {
        this.bundleOnly = bundleOnly;
    }

    public void setHasSummerCampaign(boolean hasSummerCampaign) {
        this.hasSummerCampaign = hasSummerCampaign;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setNumberOfTracks(int numberOfTracks) {
        this.numberOfTracks = numberOfTracks;
    }

    public void setPreviewStatus(PreviewStatus previewStatus) {
        this.previewStatus = previewStatus;
    }

    public void setReleaseDate(long releaseDate) {
        this.releaseDate = releaseDate;
    }

    public void setRemoteFileUrl(String remoteFileUrl) {
        this.remoteFileUrl = remoteFileUrl;
    }

    public void setSingleType(SingleType singleType) {
        this.singleType = singleType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    public void setWalletId(long walletId) {
        this.walletId = walletId;
    }

    /**
     * Applies UrlUtil's http prefix to the current imageUrl. The response and wallet constructors
     * call it after assigning imageUrl, and it can be called again after setImageUrl.
     */
    public void updateImageURLWithSchema() {
        imageUrl = UrlUtil.ensureHttpPrefix(imageUrl);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(title);
        out.writeInt(trackNumber);
        out.writeLong(artistId);
        out.writeString(artistName);
        out.writeLong(length);
        out.writeInt(numberOfTracks);
        out.writeParcelable(price, flags);
        out.writeString(imageUrl);
        // A null type is written as an empty string so that the string slot is always present for
        // readFromParcel.
        out.writeString(singleType == null ? "" : singleType.toString());
        out.writeLong(albumId);
        out.writeString(albumArtist);
        out.writeString(albumTitle);
        out.writeString(remoteFileUrl);
        out.writeLong(walletId);
        out.writeInt(bundleOnly ? 1 : 0);
        // Unboxing happens here, so albumPurchasable must be non-null at this point.
        out.writeInt(albumPurchasable ? 1 : 0);
        out.writeLong(releaseDate);
        out.writeInt(hasSummerCampaign ? 1 : 0);
    }

    public enum PreviewStatus {
        STARTED,
        NOT_STARTED,
        FINISHED
    }

    /**
     * Formats seconds as zero-padded minutes and seconds using the app locale. For example, 125
     * gives 02:05. Minutes are not wrapped into hours, so 3725 gives 62:05.
     */
    public static String toMinuteSecondDisplay(long durationSecs) {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format(AppConstants.locale, "%02d", durationSecs / 60));
        builder.append(":");
        builder.append(String.format(AppConstants.locale, "%02d", durationSecs % 60));
        return builder.toString();
    }
}
