/*
 * Carries a registration id and an msisdn value between Android components through a Parcel.
 * writeToParcel writes the registration id and then the msisdn. readFromParcel reads them back in
 * that order, so the two methods must stay in step.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

public class FCMRegistrationInfo extends AbstractViewModel {

    private String registrationId;
    private String msisdn;

    public String getMsisdn() {
        return this.msisdn;
    }

    public String getRegistrationId() {
        return this.registrationId;
    }

    @Override
    public void readFromParcel(final Parcel source) {
        this.registrationId = source.readString();
        this.msisdn = source.readString();
    }

    public void setMsisdn(final String msisdn) {
        this.msisdn = msisdn;
    }

    public void setRegistrationId(final String registrationId) {
        this.registrationId = registrationId;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.registrationId);
        dest.writeString(this.msisdn);
    }

    /**
     * Recreates instances through the private constructor, which fills both fields from
     * readFromParcel.
     */
    public static final Parcelable.Creator<FCMRegistrationInfo> CREATOR = new Parcelable.Creator<FCMRegistrationInfo>() {
        @Override
        public FCMRegistrationInfo createFromParcel(final Parcel source) {
            return new FCMRegistrationInfo(source);
        }

        @Override
        public FCMRegistrationInfo[] newArray(final int size) {
            return new FCMRegistrationInfo[size];
        }
    };

    /**
     * The public no-argument form leaves both strings null until the setters run.
     */
    public FCMRegistrationInfo() {
        super();
    }

    private FCMRegistrationInfo(final Parcel source) {
        super();
        this.readFromParcel(source);
    }

}
