/*
 * Album data for display, built from a server ResponseItem, from a single track, or from a Parcel.
 * The ResponseItem constructor normalises the image URL and converts each TrackItem into a
 * TrackViewModel. The static helpers turn a track count or a release timestamp into display text.
 * writeToParcel and readFromParcel must keep the id, fields, price, tracks and type in one shared
 * order, and toTrackViewModel flattens the album back into a single TrackViewModel tagged ALBUM.
 */
package com.quaravex.android.app.music.models.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.common.StringUtils;
import app.util.url.UrlUtil;

import com.quaravex.android.app.music.communication.response.item.PriceItem;
import com.quaravex.android.app.music.communication.response.item.ResponseItem;
import com.quaravex.android.app.music.communication.response.item.TrackItem;

import de.o2.android.app.music.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class AlbumViewModel extends ArticleViewModel {

    private long mArtistId;
    private String mArtistName;
    private String mTitle;
    private SingleType mType;
    private long mReleaseDate;
    private String mImageUrl;
    private int mNumberOfTracks;
    private String mDescription;
    /**
     * Starts as an empty list so the ResponseItem constructor can append to it and readTypedList
     * has a list to fill.
     */
    private ArrayList<TrackViewModel> mTracks = new ArrayList<TrackViewModel>();

    /**
     * Wraps one track as a one-track album, copying its title, artist, release date and image. The
     * album's description, track count and type stay unset.
     */
    public static AlbumViewModel fromAlbumlessTrack(final TrackViewModel trackViewModel, final boolean isAudiobook) {
        final AlbumViewModel albumViewModel = new AlbumViewModel();

        albumViewModel.setTitle(trackViewModel.getTitle());
        albumViewModel.setArtistId(trackViewModel.getArtistId());
        albumViewModel.setArtistName(trackViewModel.getArtistName());
        albumViewModel.setReleaseDate(trackViewModel.getReleaseDate());
        albumViewModel.setImageUrl(trackViewModel.getImageUrl());

        albumViewModel.setTracks(new ArrayList<TrackViewModel>(Arrays.asList(trackViewModel)));

        return albumViewModel;
    }

    /**
     * Works like fromAlbumlessTrack, except that the title comes from the track's album title
     * rather than the track's own title.
     */
    public static AlbumViewModel fromMissingAlbumInfoTrack(final TrackViewModel trackViewModel, final boolean isAudiobook) {
        final AlbumViewModel albumViewModel = AlbumViewModel.fromAlbumlessTrack(trackViewModel, isAudiobook);

        albumViewModel.setTitle(trackViewModel.getAlbumTitle());

        return albumViewModel;
    }

    /**
     * AUDIO_BOOK picks the chapter plurals, and every other type, including null, picks the track
     * plurals. The count both selects the plural form and fills its placeholder, so 1 gives the
     * singular wording and 12 the plural wording.
     */
    public static String toNumberOfTracksDisplay(final Context context, final int numberOfTracks, final SingleType singleType) {
        if (singleType != null) {
            switch (singleType) {
                case AUDIO_BOOK:
                    return context.getResources().getQuantityString(R.plurals.numberOfChapters, numberOfTracks, numberOfTracks);
                default:
                    return context.getResources().getQuantityString(R.plurals.numberOfTracks, numberOfTracks, numberOfTracks);
            }
        }
        return context.getResources().getQuantityString(R.plurals.numberOfTracks, numberOfTracks, numberOfTracks);
    }

    /**
     * Only the calendar year is returned, read in the device's default time zone. A timestamp
     * close to a year boundary can therefore show different years on devices set to different
     * zones.
     */
    public static String toReleaseDateDisplay(final long releaseDate) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(releaseDate);
        return String.valueOf(calendar.get(Calendar.YEAR));
    }

    public long getArtistId() {
        return this.mArtistId;
    }

    public String getArtistName() {
        return this.mArtistName;
    }

    public String getDescription() {
        return this.mDescription;
    }

    public String getImageUrl() {
        return this.mImageUrl;
    }

    public int getNumberOfTracks() {
        return this.mNumberOfTracks;
    }

    public long getReleaseDate() {
        return this.mReleaseDate;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public ArrayList<TrackViewModel> getTracks() {
        return this.mTracks;
    }

    public SingleType getType() {
        return this.mType;
    }

    @Override
    public void readFromParcel(final Parcel source) {
        // The id goes first, matching writeToParcel.
        this.id = source.readLong();

        this.mTitle = source.readString();
        this.mArtistId = source.readLong();
        this.mArtistName = source.readString();
        this.mReleaseDate = source.readLong();
        // The PriceViewModel class loader lets the Parcel recreate the nested price object.
        this.price = source.readParcelable(PriceViewModel.class.getClassLoader());
        this.mImageUrl = source.readString();
        this.mNumberOfTracks = source.readInt();
        this.mDescription = source.readString();
        // Fills the existing track list with TrackViewModel instances decoded by that class's
        // CREATOR.
        source.readTypedList(this.mTracks, TrackViewModel.CREATOR);
        // Read last, matching the final write in writeToParcel.
        this.mType = SingleType.resolveFromValue(source.readString());
    }

    public void setArtistId(final long artistId) {
        this.mArtistId = artistId;
    }

    public void setArtistName(final String artistName) {
        this.mArtistName = artistName;
    }

    public void setDescription(final String description) {
        this.mDescription = description;
    }

    public void setImageUrl(final String imageUrl) {
        this.mImageUrl = imageUrl;
    }

    public void setNumberOfTracks(final int numberOfTracks) {
        this.mNumberOfTracks = numberOfTracks;
    }

    public void setReleaseDate(final long releaseDate) {
        this.mReleaseDate = releaseDate;
    }

    public void setTitle(final String title) {
        this.mTitle = title;
    }

    public void setTracks(final ArrayList<TrackViewModel> tracks) {
        this.mTracks = tracks;
    }

    public void setType(final SingleType type) {
        this.mType = type;
    }

    /**
     * Copies the album-level fields into a TrackViewModel marked ALBUM. The track list, the
     * description and the album's own type are not carried over.
     */
    public TrackViewModel toTrackViewModel() {
        final TrackViewModel trackViewModel = new TrackViewModel();

        trackViewModel.setSingleType(SingleType.ALBUM);
        trackViewModel.setId(this.id);
        trackViewModel.setTitle(this.mTitle);
        trackViewModel.setArtistId(this.mArtistId);
        trackViewModel.setArtistName(this.mArtistName);
        trackViewModel.setReleaseDate(this.mReleaseDate);
        trackViewModel.setPrice(this.price);
        trackViewModel.setImageUrl(this.mImageUrl);
        trackViewModel.setNumberOfTracks(this.mNumberOfTracks);

        return trackViewModel;
    }

    public void updateImageURLWithSchema() {
        this.mImageUrl = UrlUtil.ensureHttpPrefix(this.mImageUrl);
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.mTitle);
        dest.writeLong(this.mArtistId);
        dest.writeString(this.mArtistName);
        dest.writeLong(this.mReleaseDate);
        dest.writeParcelable(this.price, flags);
        dest.writeString(this.mImageUrl);
        dest.writeInt(this.mNumberOfTracks);
        dest.writeString(this.mDescription);
        dest.writeTypedList(this.mTracks);
        // A null type is written as an empty string, so the read side always finds a string in
        // this slot.
        dest.writeString(this.mType == null ? "" : this.mType.toString());
    }

    public static final Parcelable.Creator<AlbumViewModel> CREATOR = new Parcelable.Creator<AlbumViewModel>() {
        @Override
        public AlbumViewModel createFromParcel(final Parcel source) {
            return new AlbumViewModel(source);
        }

        @Override
        public AlbumViewModel[] newArray(final int size) {
            return new AlbumViewModel[size];
        }
    };

    public AlbumViewModel() {
        super();
    }

    public AlbumViewModel(final ResponseItem responseItem) {
        this.id = responseItem.getId();
        this.mTitle = responseItem.getTitle();
        // An empty collection type defaults to ALBUM; any other value is looked up through
        // SingleType.
        this.mType = responseItem.getCollectionItemType().isEmpty() ? SingleType.ALBUM : SingleType.resolveFromValue(responseItem.getCollectionItemType());

        final ResponseItem artist = responseItem.getArtist();
        // Without an artist object, the artist id stays 0 and the artist name stays null.
        if (artist != null) {
            this.mArtistId = artist.getId();
            this.mArtistName = artist.getName();
        }

        this.mReleaseDate = responseItem.getReleaseDate();

        final PriceItem price = responseItem.getPrice();
        // A missing price leaves the field null, so hasPrice reports false.
        if (price != null) {
            this.price = new PriceViewModel(price);
        }

        this.mImageUrl = responseItem.getThumbnailURL();
        // Must run after the thumbnail URL is assigned, because it rewrites mImageUrl in place.
        this.updateImageURLWithSchema();
        this.mNumberOfTracks = responseItem.getNrOfTracks();
        this.mDescription = responseItem.getDescription();

        final ArrayList<TrackItem> tracks = responseItem.getTracks();
        // A null or empty track list leaves mTracks empty.
        if (!StringUtils.isNullOrEmpty(tracks)) {
            for (final TrackItem track : tracks) {
                this.mTracks.add(new TrackViewModel(track));
            }
        }
    }

    /**
     * Used by CREATOR; all of the state comes from readFromParcel.
     */
    private AlbumViewModel(final Parcel source) {
        super();
        this.readFromParcel(source);
    }

}
