/*
 * Parcelable holder for a headline and a text string, written and read in that order.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

public class TermsOfUseViewModel extends AbstractViewModel {

    private static final String JSON_HEADLINE = "headline";
    private static final String JSON_TEXT = "text";

    private String headline;
    private String text;

    public static final Parcelable.Creator<TermsOfUseViewModel> CREATOR = new Parcelable.Creator<TermsOfUseViewModel>() {
        public TermsOfUseViewModel createFromParcel(Parcel parcel) {
            return new TermsOfUseViewModel(parcel);
        }

        public TermsOfUseViewModel[] newArray(int size) {
            return new TermsOfUseViewModel[size];
        }
    };

    public TermsOfUseViewModel() {
        // public default constructor
    }

    /**
     * Used only by CREATOR to rebuild an instance from a parcel.
     */
    private TermsOfUseViewModel(Parcel in) {
        readFromParcel(in);
    }

    public String getHeadline () {
        return this.headline;
    }

    public String getText () {
        return this.text;
    }

    /**
     * Must read in the same order that writeToParcel writes: headline first, then text. Reversing
     * either method would swap the two strings.
     */
    @Override
    public void readFromParcel(Parcel in) {
        headline = in.readString();
        text = in.readString();
    }

    public void setHeadline (String headline) {
        this.headline = headline;
    }

    public void setText (String text) {
        this.text = text;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(headline);
        out.writeString(text);
    }
}
