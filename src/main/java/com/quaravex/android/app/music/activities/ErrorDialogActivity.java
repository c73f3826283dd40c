/*
 * Shows one error message in a dialog and ends the activity when the dialog goes away, taking the
 * message resource from the errorMsgId extra or else the generic download failure text.
 */
package com.quaravex.android.app.music.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.ui.dialog.DialogUtil;

import de.o2.android.app.music.R;

/**
 * Shows an error message dialog and finishes once the dialog is closed.
 */
public class ErrorDialogActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Used when the intent has no extras or no errorMsgId key.
        int errorMsgId = R.string.dialogMessage_download_failed_other;

        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("errorMsgId")) {

            errorMsgId = getIntent().getExtras().getInt("errorMsgId", R.string.dialogMessage_download_failed_other);
        }

        AlertDialog dialog = DialogUtil.createMessageDialog(this, errorMsgId, false);

        // Both cancel and dismiss finish the activity, so any way of closing the dialog ends it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                finish();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                finish();
            }
        });

        dialog.show();
    }
}
