/*
 * Mutable record of one downloaded track: its article, wallet and collection ids, its local file,
 * download state and progress, its license counts and optional display metadata. The update
 * methods assign a value only when it differs from the stored one and report whether they did.
 * This lets a caller tell whether anything changed after applying fresh download data, whereas the
 * plain setters assign unconditionally.
 */
package com.quaravex.android.app.music.models.view;

import app.cache.database.tables.DownloadStatus;

public class DownloadedTracksModel {
    private long articleId;
    private long walletId;
    private long collectionId;
    private String localfileUri;
    private DownloadStatus state;
    private int remainingLicenses;
    private int downloadProgress;
    private boolean hasUnlimitedLicense;
    private int alternativeLicense;
    private long duration;
    private String artist;
    private String title;
    private String thumb;

    public int getAlternativeLicense() {
        return this.alternativeLicense;
    }

    public long getArticleId() {
        return this.articleId;
    }

    public String getArtist() {
        return this.artist;
    }

    public long getCollectionId() {
        return this.collectionId;
    }

    public int getDownloadProgress() {
        return this.downloadProgress;
    }

    public long getDuration() {
        return this.duration;
    }

    /**
     * The boolean getter is named with get rather than is. It returns the flag set by the
     * constructors, the setter or updateHasUnlimitedLicense.
     */
    public boolean getHasUnlimitedLicense() {
        return this.hasUnlimitedLicense;
    }

    public String getLocalfileUri() {
        return this.localfileUri;
    }

    public int getRemainingLicenses() {
        return this.remainingLicenses;
    }

    public DownloadStatus getState() {
        return this.state;
    }

    public String getThumb() {
        return this.thumb;
    }

    public String getTitle() {
        return this.title;
    }

    public long getWalletId() {
        return this.walletId;
    }

    public void setAlternativeLicense(final int alternativeLicense) {
        this.alternativeLicense = alternativeLicense;
    }

    public void setArticleId(final long articleId) {
        this.articleId = articleId;
    }

    public void setArtist(final String artist) {
        this.artist = artist;
    }

    public void setCollectionId(final long collectionId) {
        this.collectionId = collectionId;
    }

    public void setDownloadProgress(final int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public void setDuration(final long duration) {
        this.duration = duration;
    }

    public void setHasUnlimitedLicense(final boolean hasUnlimitedLicense) {
        this.hasUnlimitedLicense = hasUnlimitedLicense;
    }

    public void setLocalfileUri(final String localfileUri) {
        this.localfileUri = localfileUri;
    }

    public void setRemainingLicenses(final int remainingLicenses) {
        this.remainingLicenses = remainingLicenses;
    }

    public void setState(final DownloadStatus state) {
        this.state = state;
    }

    public void setThumb(final String thumb) {
        this.thumb = thumb;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setWalletId(final long walletId) {
        this.walletId = walletId;
    }

    /**
     * Returns true only when the progress differs from the stored value. For example, with 40
     * stored, an argument of 40 returns false and leaves the field alone, while 55 stores 55 and
     * returns true.
     */
    public boolean updateDownloadProgress(final int downloadProgress) {
        boolean updated = false;

        if (this.downloadProgress != downloadProgress) {
            this.downloadProgress = downloadProgress;
            updated = true;
        }

        return updated;
    }

    /**
     * Follows the same changed-or-not contract for the unlimited-license flag.
     */
    public boolean updateHasUnlimitedLicense(final boolean hasUnlimitedLicense) {
        boolean updated = false;

        if (this.hasUnlimitedLicense != hasUnlimitedLicense) {
            this.hasUnlimitedLicense = hasUnlimitedLicense;
            updated = true;
        }

        return updated;
    }

    /**
     * Compares the String references with !=, so the field is replaced and true is returned
     * whenever the argument is a different object, even with identical text. Two nulls count as
     * unchanged.
     */
    public boolean updateLocalfileUri(final String localfileUri) {
        boolean updated = false;

        if (this.localfileUri != localfileUri) {
            this.localfileUri = localfileUri;
            updated = true;
        }

        return updated;
    }

    /**
     * Reports a change only if the license count differs: going from 3 to 3 returns false, and
     * going from 3 to 2 returns true.
     */
    public boolean updateRemainingLicenses(final int remainingLicenses) {
        boolean updated = false;

        if (this.remainingLicenses != remainingLicenses) {
            this.remainingLicenses = remainingLicenses;
            updated = true;
        }

        return updated;
    }

    /**
     * Enum constants are singletons, so the identity comparison detects any state change. Moving
     * from null to a state, or from a state to null, also counts as a change.
     */
    public boolean updateState(final DownloadStatus state) {
        boolean updated = false;

        if (this.state != state) {
            this.state = state;
            updated = true;
        }

        return updated;
    }

    /**
     * Used by callers that fill the fields through setters; every field starts at null, 0 or
     * false.
     */
    public DownloadedTracksModel() {
        super();
    }

    /**
     * Leaves artist, title, thumbnail, duration and alternative license at their defaults of null
     * or 0, so this form carries no display metadata.
     */
    public DownloadedTracksModel(final long articleId, final long walletId, final long collectionId, final DownloadStatus state, final String localfileUri, final int remainingLicenses,
            final boolean hasUnlimitedLicense) {
        super();
        this.articleId = articleId;
        this.walletId = walletId;
        this.collectionId = collectionId;
        this.state = state;
        this.localfileUri = localfileUri;
        this.remainingLicenses = remainingLicenses;
        this.hasUnlimitedLicense = hasUnlimitedLicense;
    }

    /**
     * Full form that includes display metadata. alternativeLicense is still left at 0, and
     * download progress starts at 0.
     */
    public DownloadedTracksModel(final long articleId, final long walletId, final long collectionId, final DownloadStatus state, final String localfileUri, final int remainingLicenses,
            final String artist, final String title, final String thumb, final long duration, final boolean hasUnlimitedLicense) {
        super();
        this.articleId = articleId;
        this.walletId = walletId;
        this.collectionId = collectionId;
        this.state = state;
        this.localfileUri = localfileUri;
        this.remainingLicenses = remainingLicenses;
        this.title = title;
        this.artist = artist;
        this.thumb = thumb;
        this.duration = duration;
        this.hasUnlimitedLicense = hasUnlimitedLicense;
    }
}
