package app.util.media;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.log.AppLogger;

import java.io.File;

/**
 * Hands local media files to other apps.
 */
public final class MediaHelper {

    private MediaHelper() {
    }

    /**
     * Opens a downloaded audio file in the user's player; takes a plain path or a file/content
     * URI string.
     */
    public static void playAudioFile(Context context, String localPath) {
        Uri uri = localPath.contains("://") ? Uri.parse(localPath) : Uri.fromFile(new File(localPath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "audio/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.warnThrowable("MediaHelper.playAudioFile", e);
        }
    }
}
