/*
 * Groups TextualContentViewModel entries under one label string. Both getters return the stored
 * values, so the label and the list stay null until their setters run.
 */
package com.quaravex.android.app.music.communication.response;

import com.quaravex.android.app.music.models.view.TextualContentViewModel;

import java.util.ArrayList;

public class TextualContentGroupResponse {
    private String groupLabel;
    private ArrayList<TextualContentViewModel> content;

    public ArrayList<TextualContentViewModel> getContent() {
        return content;
    }

    public String getGroupLabel() {
        return groupLabel;
    }

    public void setContent(ArrayList<TextualContentViewModel> content) {
        this.content = content;
    }

    public void setGroupLabel(String groupLabel) {
        this.groupLabel = groupLabel;
    }
}
