/*
 * Parcelable holder for a piece of text together with its label, locale, MIME type and headline.
 * All five strings are written and read in one fixed order: label, locale, MIME type, headline,
 * content. A field left unset is written as null and read back as null.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

public class TextualContentViewModel extends AbstractViewModel {

    private String contentLabel;
    private String locale;
    private String mimeType;
    private String headline;
    private String content;

    public static final Parcelable.Creator<TextualContentViewModel> CREATOR = new Parcelable.Creator<TextualContentViewModel>() {
        public TextualContentViewModel createFromParcel(Parcel parcel) {
            return new TextualContentViewModel(parcel);
        }

        public TextualContentViewModel[] newArray(int size) {
            return new TextualContentViewModel[size];
        }
    };

    public TextualContentViewModel() {
        // public default constructor
    }

    /**
     * Public, unlike the parcel constructors of the sibling view models, so code outside CREATOR
     * can also rebuild an instance from a parcel positioned at its first field.
     */
    public TextualContentViewModel(Parcel in) {
        readFromParcel(in);
    }

    public String getContent () {
        return this.content;
    }

    public String getContentLabel () {
        return this.contentLabel;
    }

    public String getHeadline () {
        return this.headline;
    }

    public String getLocale () {
        return this.locale;
    }

    public String getMimeType () {
        return this.mimeType;
    }

    /**
     * The read order must mirror writeToParcel exactly. Swapping two lines would silently place,
     * for example, the locale value into mimeType, because every field is a plain string.
     */
    @Override
    public void readFromParcel(Parcel in) {
        contentLabel = in.readString();
        locale = in.readString();
        mimeType = in.readString();
        headline = in.readString();
        content = in.readString();
    }

    public void setContent (String content) {
        this.content = content;
    }

    public void setContentLabel (String contentLabel) {
        this.contentLabel = contentLabel;
    }

    public void setHeadline (String headline) {
        this.headline = headline;
    }

    public void setLocale (String locale) {
        this.locale = locale;
    }

    public void setMimeType (String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(contentLabel);
        out.writeString(locale);
        out.writeString(mimeType);
        out.writeString(headline);
        out.writeString(content);
    }

}
