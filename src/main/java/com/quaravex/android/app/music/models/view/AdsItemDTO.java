/*
 * Holds one ad's placement and its HTML markup, and moves them across Android Parcels.
 * writeToParcel stores the position as its lower-case name and then the markup. readFromParcel
 * reads the same two strings in the same order, so the two methods must change together.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

public class AdsItemDTO extends AbstractViewModel {

    private AdsPosition position;

    private String adHtmlStructure;

    public String getAdHtmlStructure() {
        return this.adHtmlStructure;
    }

    public AdsPosition getPosition() {
        return this.position;
    }

    @Override
    public void readFromParcel(final Parcel source) {
        // A null, empty or unrecognised name resolves to null, so a missing position survives the
        // round trip as null.
        this.position = AdsPosition.resolveFromValue(source.readString());
        this.adHtmlStructure = source.readString();
    }

    public void setAdHtmlStructure(final String adHtmlStructure) {
        this.adHtmlStructure = adHtmlStructure;
    }

    public void setPosition(final AdsPosition position) {
        this.position = position;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString((this.position == null) ? null : this.position.toString());
        dest.writeString(this.adHtmlStructure);
    }

    /**
     * Each Parcel-created instance comes from the private constructor, which delegates all field
     * setup to readFromParcel.
     */
    public static final Parcelable.Creator<AdsItemDTO> CREATOR = new Parcelable.Creator<AdsItemDTO>() {
        @Override
        public AdsItemDTO createFromParcel(final Parcel source) {
            return new AdsItemDTO(source);
        }

        @Override
        public AdsItemDTO[] newArray(final int size) {
            return new AdsItemDTO[size];
        }
    };

    public AdsItemDTO() {
        super();
    }

    private AdsItemDTO(final Parcel source) {
        super();
        this.readFromParcel(source);
    }

}
