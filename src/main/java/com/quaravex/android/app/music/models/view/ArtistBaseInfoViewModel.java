/*
 * Parcelable view model holding one artist name. writeToParcel and readFromParcel each handle
 * exactly one string, and they must stay in step so that CREATOR, through the private constructor,
 * restores what was written.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for an artist name alone.
 */
public class ArtistBaseInfoViewModel extends AbstractViewModel {
    private String name;

    public String getName() {
        return this.name;
    }

    @Override
    public void readFromParcel(final Parcel source) {
        // Parcel.readString returns null when null was written, so a missing name survives the
        // round trip.
        this.name = source.readString();
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.name);
    }

    /**
     * Android's Parcelable contract requires this static CREATOR field for unmarshalling; newArray
     * only allocates.
     */
    public static final Parcelable.Creator<ArtistBaseInfoViewModel> CREATOR = new Parcelable.Creator<ArtistBaseInfoViewModel>() {
        @Override
        public ArtistBaseInfoViewModel createFromParcel(final Parcel source) {
            return new ArtistBaseInfoViewModel(source);
        }

        @Override
        public ArtistBaseInfoViewModel[] newArray(final int size) {
            return new ArtistBaseInfoViewModel[size];
        }
    };

    public ArtistBaseInfoViewModel() {
        super();
    }

    /**
     * Used only by CREATOR to restore the name from a parcel.
     */
    private ArtistBaseInfoViewModel(final Parcel source) {
        super();
        this.readFromParcel(source);
    }

}
