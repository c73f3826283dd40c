/*
 * Parcelable holder for a single caption string. writeToParcel writes the caption and
 * readFromParcel reads it back, so an instance survives being passed between Android components.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

public class GenreBaseInfoViewModel extends AbstractViewModel {
    private String caption;

    public String getCaption() {
        return this.caption;
    }

    @Override
    public void readFromParcel(final Parcel source) {
        this.caption = source.readString();
    }

    public void setCaption(final String caption) {
        this.caption = caption;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // A null caption is written as null and read back as null.
        dest.writeString(this.caption);
    }

    /**
     * Each Parcel-created instance comes from the private constructor, which delegates to
     * readFromParcel.
     */
    public static final Parcelable.Creator<GenreBaseInfoViewModel> CREATOR = new Parcelable.Creator<GenreBaseInfoViewModel>() {
        @Override
        public GenreBaseInfoViewModel createFromParcel(final Parcel source) {
            return new GenreBaseInfoViewModel(source);
        }

        @Override
        public GenreBaseInfoViewModel[] newArray(final int size) {
            return new GenreBaseInfoViewModel[size];
        }
    };

    /**
     * The caption stays null until setCaption is called.
     */
    public GenreBaseInfoViewModel() {
        super();
    }

    private GenreBaseInfoViewModel(final Parcel source) {
        super();
        this.readFromParcel(source);
    }

}
