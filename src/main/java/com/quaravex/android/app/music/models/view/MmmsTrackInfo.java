/*
 * Builds a file path under the public music directory from track metadata, shaped as
 * artist/album/"NN title" plus the original file's extension. Each part is first reduced to a
 * restricted character set, then the three parts share a length budget sized against a
 * 127-character limit.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Environment;

import app.util.text.TextUtil;

import java.io.File;

public class MmmsTrackInfo {


    /**
     * Umlauts and sharp s are spelled out as ASCII pairs first so they survive the filter, which
     * then drops every character other than ASCII letters, digits, space, tab, underscore and
     * parentheses; e.g. "Björk / Mötley" becomes "Bjoerk  Moetley".
     */
    private String sanitizeString(String string) {

        string = string.replaceAll("\u00e4", "ae");
        string = string.replaceAll("\u00c4", "AE");
        string = string.replaceAll("\u00f6", "oe");
        string = string.replaceAll("\u00d6", "OE");
        string = string.replaceAll("\u00fc", "ue");
        string = string.replaceAll("\u00dc", "UE");
        string = string.replaceAll("\u00df", "ss");
        string = string.replaceAll("[^a-z A-Z 0-9 \t _ ( )]+", "");
        return string;
    }

    private String albumTitle;
    private String artistName;
    private String originalFileName;
    private int trackNumber;

    private String trackTitle;

    /**
     * The budget starts at 127 minus the extension, then loses the base path and three separators;
     * with ".mp3" and a 25-character base path that leaves 95. The artist gets up to 95/3 = 31
     * characters, the album up to half of what remains, and the track title the rest. Each
     * remainder is computed from the length truncate actually returned. The extension is taken
     * from the last dot onward, so it keeps the dot.
     */
    public String calculateLocalFilePath() {

        int lastIndexOf = originalFileName.lastIndexOf(".");
        String extension = originalFileName.substring(lastIndexOf);

        int maxSize = 127 - extension.length();

        File baseDir =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);

        maxSize = maxSize - baseDir.getPath().length() - 3;

        String dirSafeArtistName = sanitizeString(artistName);
        String truncatedArtistName = TextUtil.truncate(dirSafeArtistName, maxSize / 3);

        int remainingMaxSize = maxSize - truncatedArtistName.length();
        String dirSafeAlbumTitle = sanitizeString(albumTitle);

        String truncatedAlbumTitle = TextUtil.truncate(dirSafeAlbumTitle, remainingMaxSize / 2);

        remainingMaxSize = remainingMaxSize - truncatedAlbumTitle.length();
        // %02d pads single digits, so track 7 gives "07 " before the title.
        String dirSafeTrackTitle = sanitizeString(String.format("%02d", trackNumber) + " " +
                trackTitle);
        String truncatedTrackTitle = TextUtil.truncate(dirSafeTrackTitle, remainingMaxSize);

        return baseDir.getAbsolutePath() + File.separatorChar + truncatedArtistName +
                File.separatorChar + truncatedAlbumTitle + File.separatorChar + truncatedTrackTitle +
                extension;
    }

    public String getAlbumTitle() {

        return albumTitle;
    }

    public String getArtistName() {

        return artistName;
    }

    public String getOriginalFileName() {

        return originalFileName;
    }

    public int getTrackNumber() {

        return trackNumber;
    }

    public String getTrackTitle() {

        return trackTitle;
    }

    public void setAlbumTitle(final String albumTitle) {

        this.albumTitle = albumTitle;
    }

    public void setArtistName(final String artistName) {

        this.artistName = artistName;
    }

    public void setOriginalFileName(final String originalFileName) {

        this.originalFileName = originalFileName;
    }

    public void setTrackNumber(final int trackNumber) {

        this.trackNumber = trackNumber;
    }

    public void setTrackTitle(final String trackTitle) {

        this.trackTitle = trackTitle;
    }
}
