/*
 * Carries the data for one track download as a mutable bean that can be passed between Android
 * components as a Parcelable. writeToParcel and readFromParcel must handle the same fields in the
 * same order with the same types. CREATOR builds a new instance through the private Parcel
 * constructor, which just calls readFromParcel. Booleans travel as ints, 1 for true.
 */
package com.quaravex.android.app.music.asynctasks;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadRequest implements Parcelable {

	private String downloadUrl;
	private long trackId;
	private long articleId;
	private String title;
	private long artistId;
	private String isrc;
	private String localPath;
	private long fileSize;
	private int quality;
	private String imageUrl;
	private long collectionId;
	private String contentType;
	private String fileName;
	private Boolean unlimited = false;
	private String localFileUri;
	private int trackNumber;
	private String albumTitle;
	private String albumArtist;
	private String artist;
	private boolean refreshDeliveryUrl;
	private String remoteFileUri;

	/**
	 * Parcelable requires this static CREATOR to rebuild instances; newArray only allocates an
	 * empty array of the given size.
	 */
	public static final Parcelable.Creator<DownloadRequest> CREATOR = new Parcelable.Creator<DownloadRequest>() {
		public DownloadRequest createFromParcel(Parcel in) {
			return new DownloadRequest(in);
		}

		public DownloadRequest[] newArray(int size) {
			return new DownloadRequest[size];
		}
	};

	/**
	 * A new request starts with numeric fields at zero, strings null and unlimited false until the
	 * setters fill it.
	 */
	public DownloadRequest() {

	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public void setTrackId(long trackId) {
		this.trackId = trackId;
	}

	public String getTitle() {
		return title;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public long getCollectionId() {
		return this.collectionId;
	}

	public int getQuality() {
		return quality;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public long getTrackId() {
		return trackId;
	}

	public long getArticleId() {
		return articleId;
	}

	public void setArticleId(long articleId) {
		this.articleId = articleId;
	}

	/**
	 * The order here is the wire format that readFromParcel mirrors. articleId, for instance,
	 * comes after unlimited rather than beside trackId, and a new field must be added at the same
	 * position in both methods.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(trackId);
		out.writeString(title);
		out.writeLong(artistId);
		out.writeString(downloadUrl);
		out.writeString(localPath);
		out.writeLong(fileSize);
		out.writeInt(quality);
		out.writeString(imageUrl);
		out.writeLong(collectionId);
		out.writeString(contentType);
		out.writeString(fileName);
		// unlimited true is written as 1, false as 0.
		out.writeInt(unlimited ? 1 : 0);
		out.writeLong(articleId);
		out.writeString(localFileUri);
		out.writeInt(trackNumber);
		out.writeString(albumTitle);
		out.writeString(albumArtist);
		out.writeString(artist);
		out.writeInt(refreshDeliveryUrl ? 1 : 0);
		out.writeString(remoteFileUri);
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	/**
	 * Zero: the parcel holds no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public Boolean getUnlimited() {
		return unlimited;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setCollectionId(long collectionId) {
		this.collectionId = collectionId;
	}

	public String getLocalPath() {
		return localPath;
	}

	/** recreate object from parcel **/
	private DownloadRequest(Parcel in) {
		readFromParcel(in);
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	public void setUnlimited(Boolean unlimited) {
		this.unlimited = unlimited;
	}

	/**
	 * Overwrites every field from the parcel, reading in the order writeToParcel wrote; it is
	 * public, so an existing instance can also be refilled.
	 */
	public void readFromParcel(Parcel in) {
		trackId = in.readLong();
		title = in.readString();
		artistId = in.readLong();
		downloadUrl = in.readString();
		localPath = in.readString();
		fileSize = in.readLong();
		quality = in.readInt();
		imageUrl = in.readString();
		collectionId = in.readLong();
		contentType = in.readString();
		fileName = in.readString();
		// Any int other than 1 reads back as false, so a round trip of true gives 1 and then true
		// again.
		unlimited = (in.readInt() == 1 ? true : false);
		articleId = in.readLong();
		localFileUri = in.readString();
		trackNumber = in.readInt();
		albumTitle = in.readString();
		albumArtist = in.readString();
		artist = in.readString();
		// Same int encoding as unlimited.
		refreshDeliveryUrl = in.readInt() == 1;
		remoteFileUri = in.readString();
	}

	/**
	 * The file of an earlier download, or null/empty when the track has none yet.
	 */
	public String getLocalFileUri() {
		return localFileUri;
	}

	public void setLocalFileUri(String localFileUri) {
		this.localFileUri = localFileUri;
	}

	public int getTrackNumber() {
		return trackNumber;
	}

	public void setTrackNumber(int trackNumber) {
		this.trackNumber = trackNumber;
	}

	public String getAlbumTitle() {
		return albumTitle;
	}

	public void setAlbumTitle(String albumTitle) {
		this.albumTitle = albumTitle;
	}

	public String getAlbumArtist() {
		return albumArtist;
	}

	public void setAlbumArtist(String albumArtist) {
		this.albumArtist = albumArtist;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	/**
	 * Set when the delivery url had to be fetched again because no recent one was stored.
	 */
	public void setRefreshDeliveryUrl(boolean refreshDeliveryUrl) {
		this.refreshDeliveryUrl = refreshDeliveryUrl;
	}

	/**
	 * The delivery url the file is downloaded from.
	 */
	public String getRemoteFileUri() {
		return remoteFileUri;
	}

	/**
	 * remoteFileUri is stored apart from downloadUrl; both are parcelled, downloadUrl near the
	 * start and remoteFileUri as the last field.
	 */
	public void setRemoteFileUri(String remoteFileUri) {
		this.remoteFileUri = remoteFileUri;
	}

}
