package com.quaravex.android.app.music.application.observable;

import android.annotation.SuppressLint;

import app.cache.database.tables.DownloadStatus;

import com.quaravex.android.app.music.models.view.DownloadedTracksModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observable;

/**
 * Map keys are long ids, so a HashMap with boxed Long keys is used instead of SparseArray.
 */
@SuppressLint("UseSparseArrays")
public class DownloadedTracksCache extends Observable {

    /** all downloaded Tracks by walletId **/
    private Map<Long, DownloadedTracksModel> tracksById = new HashMap<Long, DownloadedTracksModel>();
    /** alternative tracks list by ArticleId **/
    private Map<Long, ArrayList<DownloadedTracksModel>> tracksByArticleId = new HashMap<Long, ArrayList<DownloadedTracksModel>>();

    /**
     * Search for an specific Track in the tracksById List via walletId
     * 
     * @param walletId
     * @return null if Track is unavailable
     */
    private DownloadedTracksModel findTrack(long walletId) {
        return tracksById.get(walletId);
    }

    public synchronized void updateTrack(long trackId, DownloadStatus state, String devicePath) {
        DownloadedTracksModel track = findTrack(trackId);
        if (track != null) {
            // Non-short-circuit "|" so both the state and the file uri are updated even when the
            // first call already reports a change.
            boolean updateTrack = track.updateState(state) | track.updateLocalfileUri(devicePath);
            if (updateTrack) {
                setChanged();
                notifyObservers();
            }
        }
    }

    /**
     * Returns Tracks ArrayList filtered by collectionId
     * 
     * @param collectionId
     */
    public synchronized ArrayList<DownloadedTracksModel> getTracksByCollection(long collectionId) {
        ArrayList<DownloadedTracksModel> tracks = new ArrayList<DownloadedTracksModel>();
        // Scans every cached track, so the cost grows with the whole cache, not with the
        // collection size; returns an empty list when nothing matches.
        for (Entry<Long, DownloadedTracksModel> entry : tracksById.entrySet()) {
            if (entry.getValue().getCollectionId() == collectionId) {
                tracks.add(entry.getValue());
            }
        }
        return tracks;
    }

    /**
     * Returns Tracks List filtered by collectionId and only those that have the state InProgress
     * 
     * @param collectionId
     */
    public synchronized ArrayList<DownloadedTracksModel> getInProgressTracks(long collectionId) {
        ArrayList<DownloadedTracksModel> tracks = new ArrayList<DownloadedTracksModel>();
        for (Entry<Long, DownloadedTracksModel> entry : tracksById.entrySet()) {
            // Uses equals on the state, so a track whose state is null throws here.
            if (entry.getValue().getCollectionId() == collectionId
                && entry.getValue().getState().equals(DownloadStatus.IN_PROGRESS)) {
                tracks.add(entry.getValue());
            }
        }
        return tracks;
    }

    /**
     * Update download progress of specific data
     * 
     * @param walletId
     * @param state
     * @param progress
     */
    public synchronized void updateProgress(long walletId, DownloadStatus state, int progress) {
        DownloadedTracksModel track = findTrack(walletId);
        if (track != null) {
            boolean updatedTrack = track.updateDownloadProgress(progress);
            // The progress update runs first and "|" keeps the state update from being skipped, so
            // both fields are always applied.
            updatedTrack = track.updateState(state) | updatedTrack;
            if (updatedTrack) {
                setChanged();
                notifyObservers();
            }
        }
    }

    /**
     * Update the download state of specific data
     * 
     * @param walletId
     * @param state
     */
    public synchronized void updateState(long walletId, DownloadStatus state) {
        DownloadedTracksModel track = findTrack(walletId);
        if (track != null) {
            if (track.updateState(state)) {
                setChanged();
                notifyObservers();
            }
        }
    }

    /**
     * deploys Track List and lets the observer know
     * 
     * @param data
     * @param replaceData
     *            if true, state and local file uri of existing tracks are updated as well
     */
    public synchronized void putAllTracks(ArrayList<DownloadedTracksModel> data, boolean replaceData) {
        for (DownloadedTracksModel track : data) {
            putTrack(track, replaceData);
        }
        // Observers are only notified if at least one putTrack call marked the cache changed; with
        // an empty list nothing is sent.
        notifyObservers();
    }

    /**
     * Explicit replacement of tracks
     * 
     * @param data
     */
    public synchronized void putTracks(ArrayList<DownloadedTracksModel> data) {
        putAllTracks(data, true);
    }

    /**
     * Puts a single track in to local DownloadedTracksCache and marks the cache as changed if neccessary
     * 
     * @param track
     * @param overwriteExisting
     *            if true, state and local file uri of an existing track are updated as well
     */
    private void putTrack(DownloadedTracksModel track, boolean overwriteExisting) {
        // Tracks are keyed by walletId, so a duplicate walletId never adds a second entry, only
        // updates the existing one.
        DownloadedTracksModel existingTrack = findTrack(track.getWalletId());
        if (existingTrack != null) {
            boolean hasChanged = false;
            if (overwriteExisting) {
                // Non-short-circuit "|" applies both updates even when the state alone already
                // changed.
                hasChanged = existingTrack.updateState(track.getState())
                    | existingTrack.updateLocalfileUri(track.getLocalfileUri());
            }
            if (hasChanged) {
                setChanged();
            }
            // License counts are always merged, whether or not overwriteExisting is set.
            if (existingTrack.updateRemainingLicenses(track.getRemainingLicenses())) {
                setChanged();
            }
            if (existingTrack.updateHasUnlimitedLicense(track.getHasUnlimitedLicense())) {
                setChanged();
            }
        }
        else {
            // A new track is also appended to its article's list, so the list order is the
            // insertion order and the first inserted track becomes the primary one.
            tracksById.put(track.getWalletId(), track);
            final ArrayList<DownloadedTracksModel> alternatives = tracksByArticleId.get(track.getArticleId());
            if (alternatives == null) {
                final ArrayList<DownloadedTracksModel> alternativList = new ArrayList<DownloadedTracksModel>();
                alternativList.add(track);
                tracksByArticleId.put(track.getArticleId(), alternativList);
            }
            else {
                alternatives.add(track);
            }
            setChanged();
        }
    }

    /**
     * Return primary track via article id (the first track, or its alternative if the first one has no
     * remaining licenses left)
     * 
     * @param articleId
     */
    public synchronized DownloadedTracksModel getPrimaryTrack(long articleId) {
        // Returns null when no track exists for the article id.
        DownloadedTracksModel primaryTrack = null;
        final ArrayList<DownloadedTracksModel> alternatives = tracksByArticleId.get(articleId);
        if (alternatives != null && alternatives.size() > 0) {
            primaryTrack = alternatives.get(0);
            // The alternative is only considered when exactly two tracks share the article id;
            // with three or more the first is returned unchanged.
            if (alternatives.size() == 2) {
                // Switches to the second track only when the first has no licenses left and the
                // second still has some, e.g. 0 and 3 gives the second track.
                if ((primaryTrack.getRemainingLicenses() == 0) && (alternatives.get(1).getRemainingLicenses() > 0)) {
                    primaryTrack = alternatives.get(1);
                }
                else {
                    // Otherwise the first track is returned and records the second track's license
                    // count as its alternative license.
                    primaryTrack.setAlternativeLicense(alternatives.get(1).getRemainingLicenses());
                }
            }
        }
        return primaryTrack;
    }

}
