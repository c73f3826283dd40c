/*
 * Genre entry used for display and search, built from a CMS item or from a Parcel. It holds a
 * title, an encoded image URL and a keyword taken from the item's genre id. Parcel reads and
 * writes follow the order id, title, image URL, keyword.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.url.UrlUtil;

import com.quaravex.android.app.music.communication.response.item.CMSItem;

public class GenreViewModel extends IdViewModel {

    private String title;
    private String imageUrl;
    // for searching
    private String searchKeyword;

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getSearchKeyword() {
        return this.searchKeyword;
    }

    public String getTitle() {
        return this.title;
    }

    @Override
    public void readFromParcel(final Parcel source) {
        this.id = source.readLong();

        this.title = source.readString();
        this.imageUrl = source.readString();
        this.searchKeyword = source.readString();
    }

    public void setImageUrl(final String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setSearchKeyword(final String searchKeyword) {
        this.searchKeyword = searchKeyword;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeString(this.imageUrl);
        dest.writeString(this.searchKeyword);
    }

    public static final Parcelable.Creator<GenreViewModel> CREATOR = new Parcelable.Creator<GenreViewModel>() {
        @Override
        public GenreViewModel createFromParcel(final Parcel source) {
            return new GenreViewModel(source);
        }

        @Override
        public GenreViewModel[] newArray(final int size) {
            return new GenreViewModel[size];
        }
    };

    /**
     * Leaves every field unset so that the setters can fill them.
     */
    public GenreViewModel() {
        super();
    }

    /**
     * Sets no id, so the id is whatever IdViewModel leaves it as. The keyword is the CMS genre id,
     * not the caption.
     */
    public GenreViewModel(final CMSItem genreItem) {
        this.title = genreItem.getCaption();
        this.searchKeyword = genreItem.getGenreId();
        // The thumbnail URL is passed through UrlUtil.encodeUrl, unlike album images, which only
        // get an http prefix.
        this.imageUrl = UrlUtil.encodeUrl(genreItem.getThumbnailURL());
    }

    /**
     * Used by CREATOR; all of the state comes from readFromParcel.
     */
    private GenreViewModel(final Parcel source) {
        super();
        this.readFromParcel(source);
    }

}
