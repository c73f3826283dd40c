/*
 * Base class for item types such as AlbumItem, ArtistItem, TrackItem and CMSItem. It stores
 * identifiers, text, counts, flags and nested objects behind plain getters and setters that do no
 * validation. String getters replace null with the empty string, but the getters for tracks,
 * artist and price return whatever was stored, which may be null. Items nest: artist is an
 * ArtistItem whose albums are AlbumItems, and tracks holds TrackItems, all of them ResponseItems
 * too.
 */
package com.quaravex.android.app.music.communication.response.item;

import java.util.ArrayList;

public class ResponseItem
{
    /**
     * The fields are protected, so a subclass that reads them directly gets the raw values,
     * including null Strings that the getters would have turned into empty strings.
     */
    protected long id;
    protected String thumbnailURL, description, name, title, collectionItemType, albumArtist, publisher, genre;
    /**
     * releaseDate is a long here while WalletItem keeps it as a String, and an unset value reads
     * as 0.
     */
    protected long releaseDate, albumId;
    /**
     * Counts and positions default to 0, and nothing checks that they are non-negative or that
     * nrOfTracks matches the size of tracks.
     */
    protected int nrOfTracks, volumeNr, trackNr, durationInSecs;
    /**
     * Null until setTracks runs; getTracks returns the stored list itself, so a caller's changes
     * to it show up in this item.
     */
    protected ArrayList<TrackItem> tracks;
    protected ArtistItem artist;
    protected PriceItem price;
    protected String albumTitle;
    /**
     * Both flags read false until they are set.
     */
    protected boolean hasSummerCampaign, bundleOnly;

    public String getAlbumArtist() {
        return albumArtist != null ? albumArtist : "";
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getAlbumTitle() {
        return albumTitle != null ? albumTitle : "";
    }

    /**
     * Unlike the String getters, this returns null when no artist has been set.
     */
    public ArtistItem getArtist() {
        return artist;
    }

    public String getCollectionItemType() {
        return collectionItemType != null ? collectionItemType : "";
    }

    public String getDescription() {
        return description != null ? description : "";
    }

    public int getDurationInSecs() {
        return durationInSecs;
    }

    public String getGenre() {
        return genre != null ? genre : "";
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name != null ? name : "";
    }

    public int getNrOfTracks() {
        return nrOfTracks;
    }

    public PriceItem getPrice() {
        return price;
    }

    public String getPublisher() {
        return publisher != null ? publisher : "";
    }

    public long getReleaseDate() {
        return releaseDate;
    }

    public String getThumbnailURL() {
        return thumbnailURL != null ? thumbnailURL : "";
    }

    public String getTitle() {
        return title != null ? title : "";
    }

    public int getTrackNr() {
        return trackNr;
    }

    public ArrayList<TrackItem> getTracks() {
        return tracks;
    }

    public int getVolumeNr() {
        return volumeNr;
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

    public void setAlbumTitle(String albumTitle) {
        this.albumTitle = albumTitle;
    }

    public void setArtist(ArtistItem artist) {
        this.artist = artist;
    }

    public void setBundleOnly(boolean bundleOnly) {
        this.bundleOnly = bundleOnly;
    }

    public void setCollectionItemType(String collectionItemType) {
        this.collectionItemType = collectionItemType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDurationInSecs(int durationInSecs) {
        this.durationInSecs = durationInSecs;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setHasSummerCampaign(boolean hasSummerCampaign) {
        this.hasSummerCampaign = hasSummerCampaign;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNrOfTracks(int nrOfTracks) {
        this.nrOfTracks = nrOfTracks;
    }

    public void setPrice(PriceItem price) {
        this.price = price;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setReleaseDate(long releaseDate) {
        this.releaseDate = releaseDate;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTrackNr(int trackNr) {
        this.trackNr = trackNr;
    }

    /**
     * Stores the caller's list reference rather than a copy, so later changes to that list are
     * seen through getTracks.
     */
    public void setTracks(ArrayList<TrackItem> tracks) {
        this.tracks = tracks;
    }

    public void setVolumeNr(int volumeNr) {
        this.volumeNr = volumeNr;
    }


}
