/*
 * Builds a parcelable view model for one purchased wallet entry from a WalletItem response. The
 * constructor resolves the type string, passes the thumbnail through UrlUtil.ensureHttpPrefix and
 * wraps the price. For album and audiobook entries it also builds child entries from the
 * collection articles, each tagged with this entry's article id. readFromParcel must read fields
 * in the exact order writeToParcel writes them, and albumPurchasable travels as a three-state
 * byte. toTrackViewModel copies the track fields into a new TrackViewModel.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

import app.common.StringUtils;
import app.util.url.UrlUtil;

import com.quaravex.android.app.music.communication.response.PaymentOptionsResponse;
import com.quaravex.android.app.music.communication.response.item.PriceItem;
import com.quaravex.android.app.music.communication.response.item.WalletItem;

import java.util.ArrayList;

public class WalletItemDTO extends ArticleViewModel {
    /**
     * Parcel marker for a null albumPurchasable; writeToParcel writes 1 for true, 0 for false and
     * this value for null.
     */
    private static final byte NULL_ALBUM_PURCHASABLE_VALUE = -1;
    public static final Parcelable.Creator<WalletItemDTO> CREATOR = new Parcelable.Creator<WalletItemDTO>() {
        @Override
        public WalletItemDTO createFromParcel(Parcel source) {
            return new WalletItemDTO(source);
        }

        @Override
        public WalletItemDTO[] newArray(int size) {
            return new WalletItemDTO[size];
        }
    };
    /**
     * Stays TRACK when the object is built with the empty constructor, from a null WalletItem, or
     * from one whose type string does not resolve.
     */
    private WalletItemType walletItemType = WalletItemType.TRACK;
    private long articleId;
    private String articleTitle;
    private long duration;
    private String artistName;
    private int numberOfTracks;
    private String thumbnailUrl;
    private int remainingLicenses;
    private boolean hasUnlimitedLicense;
    private int trackNumber;
    private long purchaseDate;
    private String albumArtist;
    private String albumTitle;
    /**
     * Boxed so that "unknown" (null) can be told apart from false; the parcel code keeps all three
     * states.
     */
    private Boolean albumPurchasable;
    /**
     * Null for non-collection types; an empty list for an album or audiobook without usable
     * collection articles.
     */
    private ArrayList<WalletItemDTO> collectionArticles;
    /**
     * Set only on child entries, to the article id of the album or audiobook that contains them.
     */
    private long collectionId;
    /**
     * Cached text of the price, taken from the PriceViewModel when the response carries a price.
     */
    private String priceString;

    public WalletItemDTO() {
    }

    /**
     * A null item, or one whose type string resolves to no WalletItemType, returns before any
     * field is copied, leaving id and every other field at its default.
     */
    public WalletItemDTO(WalletItem walletItem) {
        if (walletItem != null) {
            // Matching ignores case, so a response value of "Album" resolves to ALBUM.
            WalletItemType walletItemType = WalletItemType.resolveFromValue(walletItem.getWalletItemType());
            if (walletItemType == null) {
                return;
            }
            id = walletItem.getId();
            this.walletItemType = walletItemType;
            articleId = walletItem.getArticleId();
            articleTitle = walletItem.getArticleTitle();
            duration = walletItem.getDurationInSecs();
            artistName = walletItem.getArtistName();
            numberOfTracks = walletItem.getNrOftracks();
            thumbnailUrl = walletItem.getThumbnailURL();
            // Runs right after thumbnailUrl is assigned, so the stored URL is already the prefixed
            // one.
            updateImageURLWithSchema();
            remainingLicenses = walletItem.getRemainingLicenses();
            trackNumber = walletItem.getTrackNr();
            purchaseDate = walletItem.getPurchaseDate();
            albumArtist = walletItem.getAlbumArtist();
            albumTitle = walletItem.getAlbumTitle();
            albumPurchasable = walletItem.getAlbumPurchasable();
            hasUnlimitedLicense = walletItem.getHasUnlimitedLicense();
            PriceItem priceItem = walletItem.getPrice();
            // Without a price item, both price and priceString keep their previous values.
            if(priceItem!=null) {
                price = new PriceViewModel(priceItem);
                priceString = price.getPrice();
            }

            // articleId was assigned above, so getArticleId() already returns this entry's id when
            // each child is tagged with it.
            if (WalletItemType.ALBUM.equals(this.walletItemType) || WalletItemType.AUDIO_BOOK.equals(this.walletItemType)) {
                ArrayList<WalletItemDTO> walletsUnderAlbum = new ArrayList<>();
                ArrayList<PaymentOptionsResponse> paymentOptionsResponseList = walletItem.getCollectionArticles();
                // A null or empty list skips the loop, and collectionArticles becomes an empty
                // list rather than null.
                if (!StringUtils.isNullOrEmpty(paymentOptionsResponseList)) {
                    for (PaymentOptionsResponse paymentOptionsResponse : paymentOptionsResponseList) {
                        // Null elements are dropped, so the child list can be shorter than the
                        // response list.
                        if (paymentOptionsResponse != null) {
                            WalletItemDTO walletItemDTO = new WalletItemDTO(paymentOptionsResponse);
                            walletItemDTO.setCollectionId(getArticleId());
                            walletsUnderAlbum.add(walletItemDTO);
                        }
                    }
                }
                collectionArticles = walletsUnderAlbum;
            }
        }
    }

    /**
     * Used only by CREATOR; every field comes from readFromParcel.
     */
    private WalletItemDTO(Parcel in) {
        readFromParcel(in);
    }

    public String getAlbumArtist() {
        return albumArtist;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public long getArticleId() {
        return articleId;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public String getArtistName() {
        return artistName;
    }

    public ArrayList<WalletItemDTO> getCollectionArticles() {
        return collectionArticles;
    }

    public long getCollectionId() {
        return collectionId;
    }

    public long getDuration() {
        return duration;
    }

    public boolean getHasUnlimitedLicense() {
        return hasUnlimitedLicense;
    }

    public int getNumberOfTracks() {
        return numberOfTracks;
    }

    public String getPriceString(){
        return priceString;
    }

    public long getPurchaseDate() {
        return purchaseDate;
    }

    public int getRemainingLicenses() {
        return remainingLicenses;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public WalletItemType getWalletItemType() {
        return walletItemType;
    }

    /**
     * Returns null when the response gave no value or the parcel held the null marker.
     */
    public Boolean isAlbumPurchasable() {
        return albumPurchasable;
    }

    /**
     * Reads fields in the same order writeToParcel writes them; adding or moving a field on one
     * side without the other shifts every later value.
     */
    @Override
    public void readFromParcel(Parcel parcel) {
        this.id = parcel.readLong();
        // An unknown string gives null here, which toTrackViewModel and writeToParcel would then
        // dereference.
        this.walletItemType = WalletItemType.resolveFromValue(parcel.readString());
        this.articleId = parcel.readLong();
        this.articleTitle = parcel.readString();
        this.duration = parcel.readLong();
        this.artistName = parcel.readString();
        this.numberOfTracks = parcel.readInt();
        this.thumbnailUrl = parcel.readString();
        this.remainingLicenses = parcel.readInt();
        // Only the byte 1 reads as true.
        this.hasUnlimitedLicense = (parcel.readByte()==1);
        this.trackNumber = parcel.readInt();
        this.purchaseDate = parcel.readLong();
        this.price = parcel.readParcelable(PriceViewModel.class.getClassLoader());
        this.albumArtist = parcel.readString();
        this.albumTitle = parcel.readString();
        this.priceString = parcel.readString();
        this.collectionId = parcel.readLong();
        // The null marker leaves albumPurchasable as it was, which is null on a freshly created
        // object. Any other non-zero byte means true, 0 means false.
        byte albumIsPurchasableState = parcel.readByte();
        if(albumIsPurchasableState!=NULL_ALBUM_PURCHASABLE_VALUE){
            this.albumPurchasable = (albumIsPurchasableState!=0);
        }
    }

    public void setAlbumArtist(String albumArtist) {
        this.albumArtist = albumArtist;
    }

    public void setAlbumPurchasable(Boolean albumPurchasable) {
        this.albumPurchasable = albumPurchasable;
    }

    public void setAlbumTitle(String albumTitle) {
        this.albumTitle = albumTitle;
    }

    public void setArticleId(long articleId) {
        this.articleId = articleId;
    }

    public void setArticleTitle(String articleTitle) {
        this.articleTitle = articleTitle;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setCollectionArticles(ArrayList<WalletItemDTO> collectionArticles) {
        this.collectionArticles = collectionArticles;
    }

    public void setCollectionId(long collectionId) {
        this.collectionId = collectionId;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setHasUnlimitedLicense(boolean hasUnlimitedLicense) {
        this.hasUnlimitedLicense = hasUnlimitedLicense;
    }

    public void setNumberOfTracks(int numberOfTracks) {
        this.numberOfTracks = numberOfTracks;
    }

    public void setPriceString(String priceString) { this.priceString = priceString; }

    public void setPurchaseDate(long purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public void setRemainingLicenses(int remainingLicenses) {
        this.remainingLicenses = remainingLicenses;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    public void setWalletItemType(WalletItemType walletItemType) {
        this.walletItemType = walletItemType;
    }

    /**
     * The TrackViewModel id is the article id, while this entry's own id goes in as the wallet id.
     */
    public TrackViewModel toTrackViewModel() {
        TrackViewModel trackViewModel = new TrackViewModel();
        trackViewModel.setId(articleId);
        // The type's lowercase name, such as "audiobook_chapter", is what SingleType resolves.
        trackViewModel.setSingleType(SingleType.resolveFromValue(walletItemType.toString()));
        trackViewModel.setWalletId(id);
        trackViewModel.setTitle(articleTitle);
        trackViewModel.setArtistName(artistName);
        trackViewModel.setNumberOfTracks(numberOfTracks);
        trackViewModel.setImageUrl(thumbnailUrl);
        trackViewModel.setTrackNumber(trackNumber);
        trackViewModel.setAlbumArtist(albumArtist);
        trackViewModel.setAlbumTitle(albumTitle);
        trackViewModel.setTrackNumber(trackNumber);
        trackViewModel.setAlbumPurchasable(albumPurchasable);
        return trackViewModel;
    }

    /**
     * Called from the constructor; callers that set thumbnailUrl through the setter have to call
     * this themselves to get the same prefixing.
     */
    public void updateImageURLWithSchema() {
        thumbnailUrl = UrlUtil.ensureHttpPrefix(thumbnailUrl);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        // Written as the enum's lowercase name so that resolveFromValue can map it back;
        // walletItemType must be non-null here.
        dest.writeString(walletItemType.toString());
        dest.writeLong(articleId);
        dest.writeString(articleTitle);
        dest.writeLong(duration);
        dest.writeString(artistName);
        dest.writeInt(numberOfTracks);
        dest.writeString(thumbnailUrl);
        dest.writeInt(remainingLicenses);
        dest.writeByte((byte) (hasUnlimitedLicense ? 1 : 0));
        dest.writeInt(trackNumber);
        dest.writeLong(purchaseDate);
        // price is written as a nested parcelable in the same position that readFromParcel reads
        // it.
        dest.writeParcelable(price, flags);
        dest.writeString(albumArtist);
        dest.writeString(albumTitle);
        dest.writeString(priceString);
        dest.writeLong(collectionId);
        // Example: a null value writes -1, Boolean.TRUE writes 1, Boolean.FALSE writes 0.
        byte albumIsPurchasableState = NULL_ALBUM_PURCHASABLE_VALUE;
        if(albumPurchasable!=null){
            albumIsPurchasableState = (byte) (albumPurchasable ? 1 : 0);
        }
        dest.writeByte(albumIsPurchasableState);
    }
}
