/*
 * Carries a login session (a token, an expiration value, a number string and a user id) and
 * serialises them to a Parcel as token, expiration, number, id. The id getter substitutes
 * DEFAULT_USER_ID when the stored value is empty, while the parcel still carries the raw stored
 * value.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

import app.common.StringUtils;

public class LoginInfoDTO extends AbstractViewModel {

    /**
     * Returned by getUuid in place of an empty id; it is never stored into uuid itself.
     */
    public static final String DEFAULT_USER_ID = "UNKNOWN";
    private static final String PROP_TOKEN = "token";
    private static final String PROP_EXPIRATION_DATE = "expirationDate";
    private static final String PROP_MSISDN = "msisdn";
    private static final String PROP_USER_ID = "userId";

    public static final Parcelable.Creator<LoginInfoDTO> CREATOR =
            new Parcelable.Creator<LoginInfoDTO>() {
                @Override
                public LoginInfoDTO createFromParcel(final Parcel in) {
                    return new LoginInfoDTO(in);
                }

                @Override
                public LoginInfoDTO[] newArray(final int size) {
                    return new LoginInfoDTO[size];
                }
            };

    private String token;
    private long expirationDate;
    public String msisdn;
    private String uuid;

    public LoginInfoDTO() {

    }

    private LoginInfoDTO(final Parcel in) {

        readFromParcel(in);
    }

    public long getExpirationDate() {

        return expirationDate;
    }

    public String getMsisdn() {

        return msisdn;
    }

    public String getToken() {

        return token;
    }

    /**
     * For example, after setUuid("") this returns "UNKNOWN", while a non-empty id is returned
     * unchanged.
     */
    public String getUuid() {

        return StringUtils.isEmpty(uuid) ? DEFAULT_USER_ID : uuid;
    }

    @Override
    public void readFromParcel(final Parcel in) {

        // Must mirror writeToParcel: the long expiration sits between two strings, so reading out
        // of order would misread every value after it.
        token = in.readString();
        expirationDate = in.readLong();
        msisdn = in.readString();
        uuid = in.readString();
    }

    public void setExpirationDate(final long expirationDate) {

        this.expirationDate = expirationDate;
    }

    public void setMsisdn(final String msisdn) {

        this.msisdn = msisdn;
    }

    public void setToken(final String token) {

        this.token = token;
    }

    public void setUuid(final String uuid) {

        this.uuid = uuid;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {

        dest.writeString(token);
        dest.writeLong(expirationDate);
        dest.writeString(msisdn);
        dest.writeString(uuid);
    }
}
