package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base class for view models that can be passed around as parcelable objects.
 */
public abstract class AbstractViewModel implements Parcelable {


    /**
     * Returns 0 because none of these models write file descriptors into a parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them, since a parcel carries no
     * field names.
     */
    public abstract void readFromParcel(Parcel source);

}
