package app.cache.database.tables;

import android.provider.BaseColumns;

/**
 * This class defines the table "downloadedtracks" with all its columns.
 *
 */
public class DownloadedTracksTable extends TrackColumns implements BaseColumns {

	/**
	 * Creates a new {@link DownloadedTracksTable}.
	 */
	public DownloadedTracksTable() {}


	/**
	 * The name of the downloadedtracks table.
	 */
	private static final String DOWNLOADED_TRACKS_TABLE = "downloadedtracks";


	/**
	 * Creates the downloadedtracks table with all its columns.
	 *
	 * @return The sql statement as a {@link String}.
	 */
	public static String createTableSql() {
		// The columns must match the schema that the SQL migration scripts produce for the current
		// version.
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ");

		sql.append(DOWNLOADED_TRACKS_TABLE);
		sql.append(" (");

		// The type is declared here and PRIMARY KEY is added at the end. Together they make _ID an
		// INTEGER PRIMARY KEY, which SQLite treats as the rowid alias.
		sql.append(_ID);
		sql.append(" INTEGER,");

		sql.append(TYPE);
		sql.append(" TEXT NOT NULL,");

		// the original article id
		sql.append(ARTICLEID);
		sql.append(" INTEGER NOT NULL,");

		sql.append(TITLE);
		sql.append(" TEXT NOT NULL,");

		sql.append(ARTIST);
		sql.append(" TEXT,");

		// the track duration
		sql.append(DURATION);
		sql.append(" INTEGER DEFAULT 0,");

		// the number of child tracks
		// in case of an album type
		sql.append(NUMBEROFTRACKS);
		sql.append(" INTEGER DEFAULT 0,");

		sql.append(THUMBNAILURL);
		sql.append(" TEXT NOT NULL,");

		sql.append(REMAININGLICENSES);
		sql.append(" INTEGER DEFAULT 0,");

		// the track number
		sql.append(TRACKNUMBER);
		sql.append(" INTEGER DEFAULT 0,");

		sql.append(ALBUMARTIST);
		sql.append(" TEXT,");

		sql.append(ALBUMTITLE);
		sql.append(" TEXT,");

		// the text representation of the price
		sql.append(PRICESTRING);
		sql.append(" TEXT,");

		// 0=false, 1=true
		sql.append(ALBUMPURCHASABLE);
		sql.append(" INTEGER,");

		// the id of the collection
		sql.append(COLLECTIONID);
		sql.append(" INTEGER DEFAULT 0,");

		// 0=false, 1=true
		sql.append(HASUNLIMITEDLICENSE);
		sql.append(" INTEGER DEFAULT 0,");

		// the DownloadStatus
		sql.append(STATE);
		// Holds the DownloadStatus string value, and it is checked with DownloadStatus.fromValue.
		sql.append(" TEXT NOT NULL,");

		// the path
		sql.append(LOCALFILEURI);
		sql.append(" TEXT,");

		// purchase date of the track
		sql.append(PURCHASE_DATE);
		sql.append(" INTEGER NOT NULL DEFAULT 0,");

		// the url to download from
		sql.append(REMOTEFILEURI);
		sql.append(" TEXT,");

		// timestamp of the download start
		sql.append(DOWNLOAD_START_DATE);
		sql.append(" INTEGER NOT NULL DEFAULT 0,");

		// the user owner of the download
		sql.append(USER_ID);
		sql.append(" TEXT NOT NULL DEFAULT UNKNOWN,");

		// The closing ")" of the key clause is followed by the ")" that closes the column list.
		sql.append("PRIMARY KEY (");
		sql.append(_ID);
		sql.append(")");

		sql.append(")");

		return sql.toString();
	}

}
