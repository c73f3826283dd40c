/*
 * A dialog preference that moves music files out of a folder under the public Music directory.
 * Opening it queries the tracks content provider for rows whose localfileUri lies in that folder.
 * onQueryComplete keeps the files that exist, shows a time estimate and enables OK. OK hands the
 * items to the MigrationManager singleton and registers this preference for its progress,
 * completion and cancel callbacks. The dialog's view state is saved in and restored from a
 * PreferenceState across recreation, with the file list queried again and the listener added back.
 * A finished migration persists true and asks SettingsActivity to remove the preference.
 */
package com.quaravex.android.app.music.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import app.util.storage.StorageUtil;

import com.quaravex.android.app.music.activities.SettingsActivity;
import com.quaravex.android.app.music.asynctasks.MigrateMusicFilesTask;
import com.quaravex.android.app.music.asynctasks.MigrationItem;
import com.quaravex.android.app.music.asynctasks.MigrationManager;
import com.quaravex.android.app.music.database.contentprovider.ContentCallbacks;
import com.quaravex.android.app.music.database.contentprovider.ContentQueryHandler;
import com.quaravex.android.app.music.database.contentprovider.ContentResolverQueryHandler;
import com.quaravex.android.app.music.database.contentprovider.UserUniqueContentProvider;
import com.quaravex.android.app.music.views.CustomFontButton;
import com.quaravex.android.app.music.views.CustomFontTextView;

import de.o2.android.app.music.R;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class MigrateMusicFilesPreference extends DialogPreference implements ContentCallbacks.ContentCallbackListener, MigrateMusicFilesTask.MigrationListener {
    private CustomFontTextView waitingText;
    private CustomFontTextView moveMusicText;
    private CustomFontTextView percentageText;
    private ProgressBar progressBar;
    private CustomFontButton okButton;
    private CustomFontButton abortButton;
    private AlertDialog messageDialog;
    /**
     * Kept as a field so that the message shown in messageDialog can be saved with the state and
     * shown again after restore.
     */
    private String dialogMessage;

    /**
     * The public Music directory joined with a folder name read from a string resource; the query
     * matches paths inside it, and it is deleted after a clean migration.
     */
    private File musicDirectory;
    /**
     * Null until the first query completes; each completed query replaces it.
     */
    private List<MigrationItem> pendingFiles;
    /**
     * A new handler is created on each click and on each restore that needs the file list again.
     */
    private ContentQueryHandler queryHandler;

    public MigrateMusicFilesPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        String mmsDirectory = context.getResources().getString(R.string.preferences_migrateMusicFilesPreference_mmsDirectory);
        setDialogLayoutResource(R.layout.preference_migrate_music_files);
        File publicMusicFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        musicDirectory = new File(publicMusicFolder, mmsDirectory);
    }

    /**
     * If cancelMigration(false) returns false, the dialog is dismissed here. Otherwise it stays
     * open, and onMigrationCancelled dismisses it when that callback arrives.
     */
    private void onAbortClicked() {
        if (!MigrationManager.getInstance().cancelMigration(false)) {
            getDialog().dismiss();
        }
    }

    /**
     * Resets the percentage and bar to 0 and disables OK, so the same migration cannot be started
     * twice from this dialog.
     */
    private void startMigration() {
        percentageText.setVisibility(View.VISIBLE);
        percentageText.setText(String.format(getContext().getString(R.string.moveMusicFilesPreference_percentageDone), 0));
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        okButton.setEnabled(false);
        // The listener is added before the migration starts, so callbacks sent once it runs reach
        // this preference.
        MigrationManager.getInstance().addListener(this);
        // pendingFiles is set in onQueryComplete, also for a restored dialog; OK is only enabled
        // after that, which keeps this call from running on null.
        MigrationItem[] migrationItems = pendingFiles.toArray(new MigrationItem[pendingFiles.size()]);
        MigrationManager.getInstance().startMigration(getContext(), migrationItems);
    }

    private void queryMusicFiles() {
        // The path argument is "P%" for a directory path P, so any localfileUri beginning with
        // that path matches; the rows come back in onQueryComplete with token 1.
        String selection = "localfileUri LIKE ?";
        queryHandler.startQuery(getContext(), 1, null, UserUniqueContentProvider.TRACKS_URI, new String[]{"articleId", "localfileUri"}, selection, new String[]{musicDirectory.getPath() + "%"}, null);
    }

    /**
     * Stores true under this preference's key, and removes the preference only when it is hosted
     * by SettingsActivity.
     */
    private void onMigrationFinished() {
        persistBoolean(true);
        if (getContext() instanceof SettingsActivity) {
            SettingsActivity activity = (SettingsActivity) getContext();
            activity.removeMigratePreference();
        }
    }

    @Override
    public void onMigrationCancelled() {
        getDialog().dismiss();
    }

    @Override
    public void onActivityDestroy() {
        // Unregistering stops the manager from calling into this destroyed preference.
        super.onActivityDestroy();
        MigrationManager.getInstance().removeListener(this);
    }

    /**
     * Runs each time the dialog view is bound, so the view fields always point at the current
     * dialog's views.
     */
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        waitingText = (CustomFontTextView) view.findViewById(R.id.waitingForCalculationText);

        moveMusicText = (CustomFontTextView) view.findViewById(R.id.moveMusicFilesText);

        percentageText = (CustomFontTextView) view.findViewById(R.id.percentageDoneText);

        progressBar = (ProgressBar) view.findViewById(R.id.progress);

        okButton = (CustomFontButton) view.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMigration();
            }
        });

        abortButton = (CustomFontButton) view.findViewById(R.id.abortButton);
        abortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAbortClicked();
            }
        });

        // A separate alert for result messages; its OK button also dismisses the migration dialog
        // behind it.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getDialog().dismiss();
            }
        });
        messageDialog = dialogBuilder.create();
    }

    /**
     * super shows the dialog, which binds the views before the query starts, so onQueryComplete
     * finds them set.
     */
    @Override
    protected void onClick() {
        super.onClick();
        queryHandler = new ContentResolverQueryHandler(getContext().getContentResolver());
        queryHandler.setListener(this);
        queryMusicFiles();
    }

    /**
     * The title and built-in buttons are removed because the layout supplies its own OK and abort
     * buttons; not cancelable, so Back cannot close the dialog mid-migration.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        builder.setTitle(null);
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        builder.setCancelable(false);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only the exact PreferenceState class is unpacked; a null or any other state goes
        // straight to the base class.
        if (state == null || !state.getClass().equals(PreferenceState.class)) {
            super.onRestoreInstanceState(state);
        } else {
            PreferenceState preferenceState = (PreferenceState) state;
            super.onRestoreInstanceState(preferenceState.getSuperState());

            // The base restore recreates the dialog if it was showing, which binds fresh views;
            // only then are they filled from the saved state.
            if (getDialog() != null && getDialog().isShowing()) {
                waitingText.setVisibility(preferenceState.getWaitingVisibility());
                moveMusicText.setVisibility(preferenceState.getMoveMusicVisibility());
                moveMusicText.setText(preferenceState.getMoveMusicText());

                percentageText.setVisibility(preferenceState.getPercentageVisibility());
                percentageText.setText(preferenceState.getPercentageText());

                progressBar.setVisibility(preferenceState.getProgressVisibility());
                progressBar.setProgress(preferenceState.getProgressValue());

                // The message is also kept in dialogMessage so that a later save carries it again.
                if (preferenceState.isDialogShowing()) {
                    dialogMessage = preferenceState.getDialogMessage();
                    messageDialog.setMessage(dialogMessage);
                    messageDialog.show();
                }
                okButton.setEnabled(preferenceState.isOkEnabled());
                abortButton.setEnabled(preferenceState.isAbortEnabled());
                // The file list is not saved, so a dialog whose OK can start queries it again and
                // enables OK once it is there.
                if (preferenceState.isOkEnabled()) {
                    okButton.setEnabled(false);
                    queryHandler = new ContentResolverQueryHandler(getContext().getContentResolver());
                    queryHandler.setListener(this);
                    queryMusicFiles();
                }
            }
            // The recreated preference listens in place of the destroyed one.
            MigrationManager.getInstance().addListener(this);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The state is always wrapped in a PreferenceState, with view values filled in only while
        // the dialog shows.
        final Parcelable superState = super.onSaveInstanceState();

        //save the state of the views displayed in the dialog
        PreferenceState savedState = new PreferenceState(superState);
        if (getDialog() != null && getDialog().isShowing()) {
            savedState.setWaitingVisibility(waitingText.getVisibility());
            savedState.setMoveMusicVisibility(moveMusicText.getVisibility());
            savedState.setMoveMusicText(moveMusicText.getText().toString());

            savedState.setPercentageVisibility(percentageText.getVisibility());
            savedState.setPercentageText(percentageText.getText().toString());

            savedState.setProgressVisibility(progressBar.getVisibility());
            savedState.setProgressValue(progressBar.getProgress());

            savedState.setDialogMessage(dialogMessage);
            savedState.setDialogShowing(messageDialog.isShowing());

            savedState.setOkEnabled(okButton.isEnabled());
            savedState.setAbortEnabled(abortButton.isEnabled());
        } else {
            // Without the dialog this preference has nothing to show. While the dialog shows it
            // keeps listening, as the screen may come back without being recreated; if it is
            // destroyed instead, onActivityDestroy removes it.
            MigrationManager.getInstance().removeListener(this);
        }

        return savedState;
    }

    @Override
    public void onInsertComplete(int token, Object cookie, Uri uri) {

    }

    @Override
    public void onOperationComplete(int token, Object cookie, int resultCode, Object result) {

    }

    /**
     * Runs once for each query started by onClick or by a restore.
     */
    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // With a null cursor the list stays empty.
        pendingFiles = new LinkedList<>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex("localfileUri"));
                    // Rows whose file no longer exists on storage are skipped, so they are never
                    // migrated.
                    if (StorageUtil.fileExists(path)) {
                        long articleID = cursor.getLong(cursor.getColumnIndex("articleId"));
                        pendingFiles.add(new MigrationItem(articleID, path));
                    }
                }
            } finally {
                // The cursor is closed even if reading a row throws.
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();

        waitingText.setVisibility(View.GONE);

        // Integer arithmetic truncates before Math.round sees the value. For example, 5 files give
        // 150 / 60 = 2 minutes, and 1 file gives 0.
        int numOfMinutes = Math.round((pendingFiles.size() * 30) / 60);
        moveMusicText.setText(String.format(getContext().getString(R.string.moveMusicFilesPreference_moveMusic), numOfMinutes));
        moveMusicText.setVisibility(View.VISIBLE);

        // OK is enabled only here, after pendingFiles has been filled.
        okButton.setEnabled(true);
    }

    @Override
    public void onBulkInsertComplete(int token, Object cookie, int rowCount) {

    }

    @Override
    public void onDatabaseFull(int token, Object cookie) {

    }

    /**
     * The same value drives both the percentage text and the progress bar.
     */
    @Override
    public void onProgress(int progress) {
        percentageText.setText(String.format(getContext().getString(R.string.moveMusicFilesPreference_percentageDone), progress));
        progressBar.setProgress(progress);
    }

    /**
     * With failures, only the message is shown and onMigrationFinished is not called, so the flag
     * stays unset and the preference remains.
     */
    @Override
    public void onComplete(Integer countOfFilesNotMigrated) {
        if (countOfFilesNotMigrated > 0) {
            dialogMessage = String.format(getContext().getString(R.string.moveMusicFilesPreference_filesFailedToMigrate), countOfFilesNotMigrated);
            messageDialog.setMessage(dialogMessage);
            messageDialog.show();
        } else {
            // list() returns null if the directory is missing or cannot be read; that case is
            // treated like an empty folder.
            String[] remainingFiles = musicDirectory.list();
            if (remainingFiles != null && remainingFiles.length > 0) {
                dialogMessage = String.format(getContext().getString(R.string.moveMusicFilesPreference_filesCouldNotBeMoved), remainingFiles.length);
                messageDialog.setMessage(dialogMessage);
                messageDialog.show();

                // Leftover entries still count as finished. The dialog stays open until the
                // message's OK dismisses it.
                onMigrationFinished();
            } else {
                // The directory is empty at this point, which is what allows delete() to remove
                // it.
                musicDirectory.delete();

                onMigrationFinished();

                getDialog().dismiss();
            }
        }
    }

    /**
     * Holds the dialog's view state across recreation: visibilities as int View constants, texts
     * as strings, and flags as bytes of 1 or 0. The parcel constructor must read fields in the
     * order writeToParcel writes them.
     */
    private static class PreferenceState extends BaseSavedState {
        private int waitingVisibility;
        private int moveMusicVisibility;
        private String moveMusicText;
        private int percentageVisibility;
        private String percentageText;
        private int progressVisibility;
        private int progressValue;
        private byte okEnabled;
        private byte abortEnabled;
        private String dialogMessage;
        private byte dialogShowing;

        /**
         * Used when saving; the view fields are filled in afterwards through the setters.
         */
        public PreferenceState(Parcelable superState) {
            super(superState);
        }

        public PreferenceState(Parcel in) {
            super(in);
            waitingVisibility = in.readInt();
            moveMusicVisibility = in.readInt();
            moveMusicText = in.readString();
            percentageVisibility = in.readInt();
            percentageText = in.readString();
            progressVisibility = in.readInt();
            progressValue = in.readInt();
            okEnabled = in.readByte();
            abortEnabled = in.readByte();
        }

        public int getWaitingVisibility() {
            return waitingVisibility;
        }

        public void setWaitingVisibility(int visibilityValue) {
            waitingVisibility = visibilityValue;
        }

        public int getMoveMusicVisibility() {
            return moveMusicVisibility;
        }

        public void setMoveMusicVisibility(int visibilityValue) {
            moveMusicVisibility = visibilityValue;
        }

        public String getMoveMusicText() {
            return moveMusicText;
        }

        public void setMoveMusicText(String text) {
            moveMusicText = text;
        }

        public int getPercentageVisibility() {
            return percentageVisibility;
        }

        public void setPercentageVisibility(int visibilityValue) {
            percentageVisibility = visibilityValue;
        }

        public String getPercentageText() {
            return percentageText;
        }

        public void setPercentageText(String percentageText) {
            this.percentageText = percentageText;
        }

        public int getProgressVisibility() {
            return progressVisibility;
        }

        public void setProgressVisibility(int progressVisibility) {
            this.progressVisibility = progressVisibility;
        }

        public int getProgressValue() {
            return progressValue;
        }

        public void setProgressValue(int progressValue) {
            this.progressValue = progressValue;
        }

        /**
         * Only the byte 1 counts as enabled, which is also the value a missing save leaves as
         * false (0).
         */
        public boolean isOkEnabled() {
            return okEnabled == 1;
        }

        public void setOkEnabled(boolean okEnabled) {
            this.okEnabled = okEnabled ? (byte) 1 : 0;
        }

        public boolean isAbortEnabled() {
            return abortEnabled == 1;
        }

        public void setAbortEnabled(boolean abortEnabled) {
            this.abortEnabled = abortEnabled ? (byte) 1 : 0;
        }

        public String getDialogMessage() {
            return dialogMessage;
        }

        public void setDialogMessage(String dialogMessage) {
            this.dialogMessage = dialogMessage;
        }

        public boolean isDialogShowing() {
            return dialogShowing == 1;
        }

        public void setDialogShowing(boolean dialogShowing) {
            this.dialogShowing = dialogShowing ? (byte) 1 : 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(waitingVisibility);
            dest.writeInt(moveMusicVisibility);
            dest.writeString(moveMusicText);
            dest.writeInt(percentageVisibility);
            dest.writeString(percentageText);
            dest.writeInt(progressVisibility);
            dest.writeInt(progressValue);
            dest.writeByte(okEnabled);
            dest.writeByte(abortEnabled);
        }

        public static final Parcelable.Creator<PreferenceState> CREATOR = new Parcelable.Creator<PreferenceState>() {
            public PreferenceState createFromParcel(Parcel in) {
                return new PreferenceState(in);
            }

            public PreferenceState[] newArray(int size) {
                return new PreferenceState[size];
            }
        };
    }



}
