/*
 * Holds a title and a content string and moves them through a Parcel, title first. Instances are
 * either built empty and filled through the setters, or recreated by CREATOR through the private
 * Parcel constructor.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

public class ImpressumViewModel extends AbstractViewModel {

    public static final Parcelable.Creator<ImpressumViewModel> CREATOR =
            new Parcelable.Creator<ImpressumViewModel>() {
                @Override
                public ImpressumViewModel createFromParcel(final Parcel in) {
                    return new ImpressumViewModel(in);
                }

                @Override
                public ImpressumViewModel[] newArray(final int size) {
                    return new ImpressumViewModel[size];
                }
            };

    private String title;
    private String content;

    public ImpressumViewModel() {

    }

    private ImpressumViewModel(final Parcel in) {

        readFromParcel(in);
    }

    public String getContent() {

        return content;
    }

    public String getTitle() {

        return title;
    }

    @Override
    public void readFromParcel(final Parcel in) {

        // Reads title before content, as writeToParcel writes them; swapping either side would
        // exchange the two values on the way back.
        title = in.readString();
        content = in.readString();
    }

    public void setContent(final String content) {

        this.content = content;
    }

    public void setTitle(final String title) {

        this.title = title;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {

        dest.writeString(title);
        dest.writeString(content);
    }
}
