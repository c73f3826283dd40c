/*
 * Carries one help entry (a title, a content text, a description, a label and a display flag)
 * keyed by the inherited id. It acts as an expandable group that starts collapsed and whose single
 * child is the content text. CREATOR rebuilds instances by passing the parcel to the Parcel
 * constructor, which calls readFromParcel, so readFromParcel and writeToParcel must keep the same
 * field order.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

import lib.expandable.list.model.ExpandableItem;

import java.util.Collections;
import java.util.List;

public class HelpGroupViewModel extends IdViewModel implements ExpandableItem {

    /**
     * Delegates to the Parcel constructor, so a change to the parcel layout only needs
     * readFromParcel and writeToParcel kept in step.
     */
    public static final Parcelable.Creator<HelpGroupViewModel> CREATOR =
            new Parcelable.Creator<HelpGroupViewModel>() {
                @Override
                public HelpGroupViewModel createFromParcel(final Parcel in) {
                    return new HelpGroupViewModel(in);
                }

                @Override
                public HelpGroupViewModel[] newArray(final int size) {
                    return new HelpGroupViewModel[size];
                }
            };

    private String mTitle;
    private String mContentDescription;
    private String mContentLabel;
    private String mContent;
    /**
     * Backs isDisplayInSeparateScreen and setDisplayInSeparateScreen despite the differing names.
     */
    private boolean mDisplayInSeparateActivity;

    /**
     * The argument order here, with the flag before description and label, is not the parcel
     * order, so keep both in mind when adding a field.
     */
    public HelpGroupViewModel(final long contentId, final String title, final String content,
            final boolean displayInSeparateActivity, final String contentDescription,
            final String contentLabel) {

        id = contentId;
        mTitle = title;
        mContent = content;
        mDisplayInSeparateActivity = displayInSeparateActivity;
        mContentDescription = contentDescription;
        mContentLabel = contentLabel;
    }

    public HelpGroupViewModel(final Parcel in) {

        readFromParcel(in);
    }


    /**
     * Returns a one-element, unmodifiable list holding the content, even when the content is null;
     * callers cannot add or remove children.
     */
    @Override
    public List<String> getChildItemList() {

        return Collections.singletonList(mContent);
    }


    @Override
    public boolean isInitiallyExpanded() {

        return false;
    }

    public String getContent() {

        return mContent;
    }

    public String getContentDescription() {

        return mContentDescription;
    }

    public String getContentLabel() {

        return mContentLabel;
    }

    public String getTitle() {

        return mTitle;
    }

    public boolean isDisplayInSeparateScreen() {

        return mDisplayInSeparateActivity;
    }

    /**
     * Must read in exactly the order writeToParcel writes: id, title, content, flag, description,
     * label. Only the value 1 reads back as true.
     */
    @Override
    public void readFromParcel(final Parcel in) {

        id = in.readLong();
        mTitle = in.readString();
        mContent = in.readString();
        mDisplayInSeparateActivity = in.readInt() == 1;
        mContentDescription = in.readString();
        mContentLabel = in.readString();
    }

    public void setContent(final String content) {

        mContent = content;
    }

    public void setContentDescription(final String contentDescription) {

        mContentDescription = contentDescription;
    }

    public void setContentLabel(final String contentLabel) {

        mContentLabel = contentLabel;
    }

    public void setDisplayInSeparateScreen(final boolean displayInSeparateScreen) {

        mDisplayInSeparateActivity = displayInSeparateScreen;
    }

    public void setTitle(final String title) {

        mTitle = title;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {

        dest.writeLong(id);
        dest.writeString(mTitle);
        dest.writeString(mContent);
        // Written as an int, 1 or 0; readFromParcel compares against 1, so both sides must keep
        // this encoding.
        dest.writeInt(mDisplayInSeparateActivity ? 1 : 0);
        dest.writeString(mContentDescription);
        dest.writeString(mContentLabel);
    }
}
