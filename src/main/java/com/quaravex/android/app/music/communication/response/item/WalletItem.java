/*
 * Holds one wallet entry as a standalone class rather than a ResponseItem subclass, so code that
 * takes a ResponseItem cannot accept it. Many fields share names with ResponseItem but differ in
 * type: releaseDate and volumeNr are Strings, and durationInSecs is a long. String getters map
 * null to the empty string and the two Boolean getters map null to false, so neither kind ever
 * returns null. Price and collectionArticles are returned as stored and may be null.
 */
package com.quaravex.android.app.music.communication.response.item;

import com.quaravex.android.app.music.communication.response.PaymentOptionsResponse;

import java.util.ArrayList;

public class WalletItem
{
    /**
     * volumeNr is a String here, unlike the int in ResponseItem, so getVolumeNr gives an empty
     * string rather than 0 when it is unset.
     */
    private String walletItemType, thumbnailURL, releaseDate, albumTitle, albumArtist, artistName,
            volumeNr, articleTitle;
    /**
     * durationInSecs is a long here, against an int in ResponseItem; each of these longs reads 0
     * until it is set.
     */
    private long id, durationInSecs, purchaseDate, albumId, articleId;
    /**
     * remainingLicenses is a plain int, so a stored 0 cannot be told apart from a value that was
     * never set.
     */
    private int trackNr, nrOftracks, remainingLicenses;
    /**
     * The entries are PaymentOptionsResponse objects from the response package, not item types
     * from this package.
     */
    private ArrayList<PaymentOptionsResponse> collectionArticles;
    private PriceItem price;
    /**
     * These wrapper Booleans can hold null for no value given. Their getters turn null into false,
     * so setHasUnlimitedLicense(null) followed by getHasUnlimitedLicense() yields false.
     */
    private Boolean hasUnlimitedLicense, isAlbumPurchasable;
    private boolean hasSummerCampaign, bundleOnly;

    public String getAlbumArtist() {
        return albumArtist != null ? albumArtist : "";
    }

    public long getAlbumId() {
        return albumId;
    }

    /**
     * Autoboxes false when the field is null, so the returned Boolean is never null and can be
     * unboxed without a null check.
     */
    public Boolean getAlbumPurchasable() {
        return isAlbumPurchasable != null ? isAlbumPurchasable : false;
    }

    public String getAlbumTitle() {
        return albumTitle != null ? albumTitle : "";
    }

    public long getArticleId() {
        return articleId;
    }

    public String getArticleTitle() {
        return articleTitle != null ? articleTitle : "";
    }

    public String getArtistName() {
        return artistName != null ? artistName : "";
    }

    /**
     * Returns the stored list itself, or null if setCollectionArticles has not been called.
     */
    public ArrayList<PaymentOptionsResponse> getCollectionArticles() {
        return collectionArticles;
    }

    public long getDurationInSecs() {
        return durationInSecs;
    }

    public Boolean getHasUnlimitedLicense() {
        return hasUnlimitedLicense != null ? hasUnlimitedLicense : false;
    }

    public long getId() {
        return id;
    }

    /**
     * The lowercase "t" in NrOftracks follows the field name, which is the JSON key nrOftracks.
     */
    public int getNrOftracks() {
        return nrOftracks;
    }

    public PriceItem getPrice() {
        return price;
    }

    public long getPurchaseDate() {
        return purchaseDate;
    }

    public String getReleaseDate() {
        return releaseDate != null ? releaseDate : "";
    }

    public int getRemainingLicenses() {
        return remainingLicenses;
    }

    public String getThumbnailURL() {
        return thumbnailURL != null ? thumbnailURL : "";
    }

    public int getTrackNr() {
        return trackNr;
    }

    public String getVolumeNr() {
        return volumeNr != null ? volumeNr : "";
    }

    public String getWalletItemType() {
        return walletItemType != null ? walletItemType : "";
    }

    public boolean isBundleOnly() {
        return bundleOnly;
    }

    public boolean isHasSummerCampaign() {
        return hasSummerCampaign;
    }

    public void setAlbumArtist(String albumArtist) {
        this.albumArtist = albumArtist;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    /**
     * Accepts null; a later getAlbumPurchasable then reports false rather than null.
     */
    public void setAlbumPurchasable(Boolean isAlbumPurchasable) {
        this.isAlbumPurchasable = isAlbumPurchasable;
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

    public void setBundleOnly(boolean bundleOnly) {
        this.bundleOnly = bundleOnly;
    }

    public void setCollectionArticles(ArrayList<PaymentOptionsResponse> collectionArticles) {
        this.collectionArticles = collectionArticles;
    }

    public void setDurationInSecs(long durationInSecs) {
        this.durationInSecs = durationInSecs;
    }

    public void setHasSummerCampaign(boolean hasSummerCampaign) {
        this.hasSummerCampaign = hasSummerCampaign;
    }

    public void setHasUnlimitedLicense(Boolean hasUnlimitedLicense) {
        this.hasUnlimitedLicense = hasUnlimitedLicense;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setNrOftracks(int nrOftracks) {
        this.nrOftracks = nrOftracks;
    }

    public void setPrice(PriceItem price) {
        this.price = price;
    }

    public void setPurchaseDate(long purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    /**
     * Stores the text as given, with no date parsing or format check.
     */
    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public void setRemainingLicenses(int remainingLicenses) {
        this.remainingLicenses = remainingLicenses;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

    public void setTrackNr(int trackNr) {
        this.trackNr = trackNr;
    }

    public void setVolumeNr(String volumeNr) {
        this.volumeNr = volumeNr;
    }

    public void setWalletItemType(String walletItemType) {
        this.walletItemType = walletItemType;
    }
}
