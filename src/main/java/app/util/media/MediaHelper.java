package app.util.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import app.log.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Hands local media files to other apps; reads assets.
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
        // NEW_TASK lets a non-activity Context start the player; the read grant lets the player
        // open a content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no player installed the failure is only logged, and the user sees nothing.
            AppLogger.warnThrowable("MediaHelper.playAudioFile", e);
        }
    }

    /**
     * Reads a text asset, such as a database migration script, as UTF-8.
     */
    public static String readAssetText(Context context, String path) throws IOException {
        try (InputStream in = context.getAssets().open(path)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 4 KB chunks until read returns -1, so the whole asset ends up in memory.
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoded only after all bytes are read, so a multi-byte character split across chunks
            // stays intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Hands a downloaded package file to the package installer. Throws
     * ActivityNotFoundException when no installer answers.
     */
    public static void installPackage(Activity activity, String path, String contentType) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), contentType);
        activity.startActivity(intent);
    }

    /**
     * Lets the media scanner index a new file so music players see it.
     */
    public static void scanMediaFile(Context context, File file) {
        // The null type and listener let the scanner infer the MIME type, and no one is told when
        // the scan ends.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
