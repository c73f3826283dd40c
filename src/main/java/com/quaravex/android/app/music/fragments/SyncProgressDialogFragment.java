/*
 * Shows a dialog with a custom progress layout and an optional title and message. setTitle and
 * setMessage only store values, which onCreateDialog applies when it inflates the layout, so
 * changes made after the dialog is created do not show. The values are plain fields rather than
 * arguments, so a fragment recreated from saved state starts with both null.
 */
package com.quaravex.android.app.music.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.quaravex.android.app.music.views.CustomFontTextView;

import de.o2.android.app.music.R;

public class SyncProgressDialogFragment extends DialogFragment {

    private String title;
    private String message;

    public static SyncProgressDialogFragment newInstance() {
        return new SyncProgressDialogFragment();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View mView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_collection_sync_progress, null, false);

        // A null title or message leaves the layout's own text in place.
        if (title != null) {
            CustomFontTextView dialogTitle = mView.findViewById(R.id.title);
            if (dialogTitle != null) {
                dialogTitle.setText(title);
            }
        }
        if (message != null) {
            CustomFontTextView dialogMessage = mView.findViewById(R.id.message);
            dialogMessage.setText(message);
        }

        return new AlertDialog.Builder(getActivity())
                .setView(mView)
                .create();
    }
}
